package com.alvidor.worldgen.feature;

import com.alvidor.factions.FactionOutfit;
import com.alvidor.production.KCrop;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The authored {@code yard_*} public workyards (warehouse, smithy, farm, mine, jail, field). Each is a
 * hand-laid layout for a {@link CityPlan.Lot} whose {@code building()} is one of the {@code yard_*} names.
 *
 * <p>A private {@code Canvas} maps {@code (u,dy,v)} into the lot's rotated frame, stocks one chest or barrel
 * per yard, and writes only blocks inside the current chunk bounds.
 */
public final class CityWorkyards {

    private CityWorkyards() {}

    // ---------------------------------------------------------------------------------------------------------
    // Dispatch contract — the six "yard_*" building names handled here.
    // ---------------------------------------------------------------------------------------------------------
    public static final String WAREHOUSE = "yard_warehouse";
    public static final String SMITHY    = "yard_smithy";
    public static final String FARM      = "yard_farm";
    public static final String MINE      = "yard_mine";
    public static final String JAIL      = "yard_jail";
    public static final String FIELD     = "yard_field";
    /** The closed set of names this worker dispatches on. Anything else means "not a workyard — skip". */
    public static final Set<String> ALL = Set.of(WAREHOUSE, SMITHY, FARM, MINE, JAIL, FIELD);

    /** The level ground (a bit below the sampled terrain) the yard sits on, given a terrain sampler. */
    public static int villageBase(IntBinaryOperator ground, CityPlan.Lot lot) {
        // The corner samples sit two blocks in from the lot edges.
        int in = 2;
        int[] pr = {
                ground.applyAsInt(lot.cx(), lot.cz()),
                ground.applyAsInt(lot.x0() + in, lot.z0() + in),
                ground.applyAsInt(lot.x1() - in, lot.z0() + in),
                ground.applyAsInt(lot.x0() + in, lot.z1() - in),
                ground.applyAsInt(lot.x1() - in, lot.z1() - in)
        };
        Arrays.sort(pr);
        // The median ignores one high and one low outlier. For example, heights 60, 62, 63, 64, 71
        // give 63 - 1 = 62.
        return pr[2] - 1;   // median of the five samples, minus one
    }

    /** Bind a terrain sampler to the city plan's ground height. */
    public static java.util.function.IntBinaryOperator groundOf(CityPlan plan,
            com.alvidor.worldgen.KenshiTerrainDensityFunction tdf) {
        // The same sampler feeds villageBase and the field terraces, so both read one height
        // model.
        return (x, z) -> plan.cityGroundY(x, z, tdf.surfaceHeightAt(x, z));
    }

    /** True when this worker should handle the named lot type (i.e. a workyard slot). */
    public static boolean is(String id) { return id != null && ALL.contains(id); }

    /**
     * Place one authored yard into this chunk. Returns whether any block was placed; false when the lot
     * misses the chunk or is not a workyard.
     */
    public static boolean place(WorldGenLevel level, CityPlan.Lot lot, int baseY, WorldFaction f,
                                BoundingBox chunk, IntBinaryOperator ground) {
        Canvas cv = new Canvas(level, lot, baseY, chunk);
        // This check comes before the palette and the clearing, so chunks the lot misses do no
        // world reads or writes.
        if (!cv.touchesChunk()) return false;               // allocates nothing outside this chunk
        Palette p = new Palette(f);
        // This clears base+1..base+8 in this chunk before any design is emitted. flush later
        // clears up to 6 above each ground cell at its terraced height, which covers rows a field
        // lifts above base.
        cv.clearAbove(8);
        switch (lot.building()) {
            case WAREHOUSE -> warehouse(cv, p);
            case SMITHY    -> smithy(cv, p);
            case FARM      -> farm(cv, p, lot.hash());
            case MINE      -> mine(cv, p);
            case JAIL      -> jail(cv, p);
            case FIELD     -> field(cv, p, lot.hash(), ground);
            default        -> { return false; }
        }
        cv.flush();                                         // emit only chunk-local, support-valid blocks
        // False when no designed cell here passed both the support and chunk checks.
        return cv.placed;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Workyard 1 — warehouse: open-front shed with post-and-board walls, a chest row along the back and
    // barrel stacks along the sides.
    // ---------------------------------------------------------------------------------------------------------
    private static void warehouse(Canvas cv, Palette p) {
        int W = cv.W, D = cv.D;
        cv.stock = stockWarehouse();
        cv.floor(p.floor, p.floorAccent);
        // open front (v==0): corner posts + a lintel band; sides + back are a low wall with posts
        for (int u = 0; u < W; u++)
            for (int v = 0; v < D; v++) {
                boolean edgeU = u == 0 || u == W - 1, edgeV = v == 0 || v == D - 1;
                if (!(edgeU || edgeV)) continue;
                // Side walls get posts at both ends and every fourth row. Front and back get posts
                // every fourth column plus the last one; for example, W=10 gives posts at u 0, 4,
                // 8 and 9.
                boolean post = (edgeU && (v == 0 || v == D - 1 || v % 4 == 0))
                        || (edgeV && (u % 4 == 0 || u == W - 1));
                // Front-row cells between posts carry only the band at y=4, which leaves y 1..3
                // open.
                if (post) { for (int y = 1; y <= 4; y++) cv.set(u, y, v, p.beam); }
                else if (v == 0) cv.set(u, 4, v, p.band);   // open front keeps the lintel band
                else { cv.set(u, 1, v, p.plinth); for (int y = 2; y <= 3; y++) cv.set(u, y, v, p.boards); cv.set(u, 4, v, p.band); }
            }
        // The hanging lanterns at y=4 must find this roof above them at flush; a roof state that
        // is not solid drops them.
        for (int u = 0; u < W; u++) for (int v = 0; v < D; v++) cv.set(u, 5, v, p.roof);
        // chest row along the back (u pairs)
        for (int u = 1; u + 1 < W - 1; u += 2) cv.chestPair(u, 1, D - 2);
        // barrels along the two side walls, stacked two high on every other row
        for (int v = 2; v < D - 2; v++) { cv.set(1, 1, v, p.barrel); cv.set(W - 2, 1, v, p.barrel); if (v % 2 == 0) { cv.set(1, 2, v, p.barrel); cv.set(W - 2, 2, v, p.barrel); } }
        // hanging lanterns under the bays
        for (int u = 2; u < W - 2; u += 4) cv.set(u, 4, D / 2, p.lanternHanging);
        // This overwrites the floor on the centre column from v=1 to v=D-3, stopping short of the
        // chest row at D-2.
        for (int v = 1; v < D - 2; v++) cv.set(W / 2, 0, v, p.floorAccent);          // loading aisle
    }

    // ---------------------------------------------------------------------------------------------------------
    // Workyard 2 — smithy: stone-floored open-sided forge with a row of furnaces + anvil + chests.
    // ---------------------------------------------------------------------------------------------------------
    private static void smithy(Canvas cv, Palette p) {
        int W = cv.W, D = cv.D;
        cv.stock = STOCK_SMITHY;
        // checkered stone floor, low wall on the back only
        for (int u = 0; u < W; u++) for (int v = 0; v < D; v++) cv.set(u, 0, v, ((u + v) & 1) == 0 ? p.stoneA : p.stoneB);
        for (int u = 0; u < W; u++) {                                                // back wall (v = D-1)
            cv.set(u, 1, D - 1, p.plinth);
            for (int y = 2; y <= 3; y++) cv.set(u, y, D - 1, p.wall);
            cv.set(u, 4, D - 1, p.band);
        }
        for (int u = 0; u < W; u++) for (int v = D - 4; v < D; v++) cv.set(u, 5, v, p.roof);   // lean-to over the back bay
        // open posts across the front of the back bay
        for (int u = 0; u < W; u++) cv.set(u, 4, D - 4, p.beam);
        // Posts are spaced W/3 apart but never closer than 3. The next line adds the last column,
        // which the stride can miss.
        for (int u = 0; u < W; u += Math.max(3, W / 3)) for (int y = 1; y <= 3; y++) cv.set(u, y, D - 4, p.beam);
        for (int y = 1; y <= 3; y++) cv.set(W - 1, y, D - 4, p.beam);
        // forge: a run of furnaces + a vent in the back wall, with a chimney topped by a campfire
        int furnaces = Math.max(2, Math.min(4, (W - 5) / 2));
        for (int i = 0; i < furnaces; i++) {
            int u = 1 + i * 2;
            cv.set(u, 1, D - 2, p.furnace);
            cv.set(u, 2, D - 1, p.vent);
            // y=2 holds the vent, so the chimney runs from 3 to 8 and the campfire sits at 9. The
            // campfire is kept only if the chimney block passes holds().
            for (int y = 2; y <= 8; y++) if (y != 2) cv.set(u, y, D - 1, p.chimney);   // chimney column above the vent
            cv.set(u, 9, D - 1, p.campfire);
            cv.set(u + 1, 1, D - 2, p.barrel);                                     // quench barrel
        }
        // crafting benches, anvil, smithing table and grindstone on the open floor
        int ru = W - 2;
        cv.set(ru, 1, 1, p.crafting); cv.set(ru, 1, 3, p.crafting); cv.set(ru, 1, 5, p.anvil);
        // The smithing table appears only in yards at least 8 deep.
        if (D > 7) cv.set(ru, 1, 7, p.smithing);
        cv.set(ru - 2, 1, 1, p.grindstone);
        // stocked chests at the open front-left
        cv.chestPair(1, 1, 1); cv.chestPair(1, 1, 3);
        // hanging lantern over the work area
        cv.set(W / 2, 4, D - 3, p.lanternHanging);
        // 2 standing lanterns on posts flanking the open front
        cv.set(0, 1, 0, p.beam); cv.set(0, 2, 0, p.beam); cv.set(0, 3, 0, p.lanternStanding);
        // Each front lantern stands on two beams and is dropped unless the beam is solid, a fence
        // or a wall.
        cv.set(W - 1, 1, 0, p.beam); cv.set(W - 1, 2, 0, p.beam); cv.set(W - 1, 3, 0, p.lanternStanding);
    }

    // ---------------------------------------------------------------------------------------------------------
    // Workyard 3 — farm: fenced crop field with a central path aisle and a gate, water tanks, hay stacks,
    // a stocked grain barrel and a composter.
    // ---------------------------------------------------------------------------------------------------------
    private static void farm(Canvas cv, Palette p, long hash) {
        int W = cv.W, D = cv.D;
        int mid = W / 2;
        BlockState[] crops = cropsFor(hash, p.swampy);
        // ring fence (v == 0 is the gate side, u == mid keeps the aisle open)
        for (int u = 0; u < W; u++) for (int v = 0; v < D; v++) {
            boolean fence = (u == 0 || u == W - 1 || v == 0 || v == D - 1);
            if (fence) {
                cv.set(u, 0, v, p.grass);
                if (v == 0 && u == mid) cv.set(u, 1, v, p.fenceGate);
                else cv.set(u, 1, v, p.fence);
                continue;
            }
            // centre aisle
            if (u == mid) { cv.set(u, 0, v, p.path); continue; }
            // the two front corner cells are left for the barrel and composter
            if (v == 1 && (u == 1 || u == W - 2)) continue;
            // interior crop field, banded outward from the aisle
            cv.set(u, 0, v, p.farmland);
            // Bands are two columns wide, count outward from the aisle and are shifted by the low
            // two hash bits. For example, mid=6, u=2 and hash&3=1 give 4/2+1 = 3, so crops[3].
            int band = Math.floorMod((u < mid ? (mid - u) : (u - mid)) / 2 + (int) (hash & 3), crops.length);
            BlockState crop = crops[band];
            // The age spans 2..7 before aged() fits it to the crop. Mixing u, v and hash bits from
            // 8 up varies neighbouring cells.
            int age = 2 + Math.floorMod((int) (hash >>> 8) + u * 7 + v * 3, 6);   // varied growth
            crop = aged(crop, age);
            cv.set(u, 1, v, crop);
        }
        // storage: a grain barrel + a compost bin by the gate, hay stacks + a pumpkin against the back
        cv.set(1, 0, 1, p.path); cv.set(1, 1, 1, p.barrel);
        // This barrel is the only container the farm marks, so it gets the farm stock.
        cv.stock = stockFarm(); cv.fillAt(1, 1, 1);                            // grain stored on the field
        cv.set(W - 2, 0, 1, p.path); cv.set(W - 2, 1, 1, p.composter);
        cv.set(1, 0, D - 2, p.path); cv.set(1, 1, D - 2, p.hay); cv.set(1, 2, D - 2, p.hay);
        // The pumpkin sits on hay stacked on a fence in the back right corner.
        cv.set(W - 2, 0, D - 2, p.path); cv.set(W - 2, 1, D - 2, p.fence); cv.set(W - 2, 2, D - 2, p.hay); cv.set(W - 2, 3, D - 2, p.pumpkin);
        tanks(cv, p);
    }

    // ---------------------------------------------------------------------------------------------------------
    // Water tank props on path pads five columns either side of the centre aisle, every 8 rows.
    // ---------------------------------------------------------------------------------------------------------
    private static void tanks(Canvas cv, Palette p) {
        int mid = cv.W / 2;
        // Tanks start at row 5 and repeat every 8 rows. The bound allows one step past the last
        // row, which the clamp pulls back to D-2 inside the fence; D=12 gives rows 5 and 10, and
        // D=20 gives 5, 13 and 18.
        for (int v = 5; v < cv.D - 1 + 4; v += 8) for (int u : new int[]{mid - 5, mid + 5}) {
            int vv = Math.min(v, cv.D - 2);
            // Columns mid±5 that hit the fence or fall outside are skipped, so W below 12 gets no
            // tanks and W=12 gets only the left column. Each tank replaces the farmland and crop
            // at its cell.
            if (u < 1 || u > cv.W - 2) continue;
            cv.set(u, 0, vv, p.path);
            cv.set(u, 1, vv, p.waterTank);
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Workyard 6 — field: the fenced crop rows of the farm, terraced in 5-row strips that follow the
    // terrain, with a stocked barrel and a composter by the gate.
    // ---------------------------------------------------------------------------------------------------------
    private static void field(Canvas cv, Palette p, long hash, IntBinaryOperator ground) {
        int W = cv.W, D = cv.D;
        int mid = W / 2;
        cv.stock = stockFarm();
        BlockState[] crops = cropsFor(hash, p.swampy);
        // level the crop rows per 5-row strip to the average ground height sampled in that strip
        int strips = Math.max(1, (D - 2 + 4) / 5);
        int[] stripY = new int[strips];
        for (int st = 0; st < strips; st++) {
            long sum = 0; int n = 0;
            for (int v = 1 + st * 5; v < Math.min(D - 1, 1 + st * 5 + 5); v++)
                for (int u = 1; u < W - 1; u += 2) { sum += ground.applyAsInt(cv.wx(u, v), cv.wz(u, v)) - 1; n++; }
            // n is 0 only when the strip has no inner cells, as with D=2. The strip then stays at
            // base.
            int y = n == 0 ? cv.base : (int) Math.round((double) sum / n);
            // adjacent strips differ by at most one block; the first stays within 3 of the base
            if (st > 0) y = Math.max(stripY[st - 1] - 1, Math.min(stripY[st - 1] + 1, y));
            else y = Math.max(cv.base - 3, Math.min(cv.base + 3, y));
            // The clamps chain, so a strip can drift at most 3 from base plus one per later strip.
            // For example, base 64 with averages 69 then 62 gives 67 then 66.
            stripY[st] = y;
        }
        for (int v = 0; v < D; v++) {
            // Java division truncates toward zero, so the front fence row gets (-1)/5 = 0 and
            // joins strip 0. The back fence row clamps to the last strip.
            int st = Math.max(0, Math.min(strips - 1, (v - 1) / 5));
            cv.vOffset[v] = stripY[st] - cv.base;
        }
        for (int u = 0; u < W; u++) for (int v = 0; v < D; v++) {
            boolean edge = (u == 0 || u == W - 1 || v == 0 || v == D - 1);
            if (edge) { cv.set(u, 0, v, p.grass); if (v == 0 && u == mid) cv.set(u, 1, v, p.fenceGate); else cv.set(u, 1, v, p.fence); continue; }
            if (u == mid) { cv.set(u, 0, v, p.path); continue; }
            cv.set(u, 0, v, p.farmland);
            // Each strip grows a single crop kind, whereas the farm's bands run across the aisle.
            int band = Math.floorMod((v - 1) / 5 + (int) (hash & 3), crops.length);
            BlockState crop = crops[band];
            int age = 2 + Math.floorMod((int) (hash >>> 8) + u * 7 + v * 3, 6);
            cv.set(u, 1, v, aged(crop, age));
        }
        // a stocked grain barrel and a composter either side of the aisle, just inside the gate
        cv.set(mid - 1, 0, 1, p.path); cv.set(mid - 1, 1, 1, p.barrel); cv.fillAt(mid - 1, 1, 1);
        cv.set(mid + 1, 0, 1, p.path); cv.set(mid + 1, 1, 1, p.composter);
        tanks(cv, p);
    }

    // ---------------------------------------------------------------------------------------------------------
    // Workyard 4 — mine: a walled pit with a stair run down into it, mine stations along the back of the
    // pit floor, a stocked chest pair by the shaft head and lanterns at the corners.
    // ---------------------------------------------------------------------------------------------------------
    private static void mine(Canvas cv, Palette p) {
        int W = cv.W, D = cv.D;
        cv.stock = STOCK_MINE;
        // surface floor
        cv.floor(p.stoneA, p.stoneB);
        // the pit: dig out the interior [-depth+1 .. 0] and lay a floor at -depth
        int u0 = 2, u1 = W - 3, v0 = 3, v1 = D - 2;
        // With depth 4, dy 0..-3 are dug to air and the floor sits at -4.
        int depth = 4;
        // The pit spans u 2..W-3 and v 3..D-2, leaving surface rows 0..2 in front and one rim
        // column on each side.
        for (int u = u0; u <= u1; u++) for (int v = v0; v <= v1; v++) {
            for (int y = 0; y >= -depth + 1; y--) cv.set(u, y, v, AIR);                          // dig out
            cv.set(u, -depth, v, ((u * 3 + v) % 5 == 0) ? p.gravel : p.stoneA);                  // floor w/ seams
        }
        // rim walls around the pit (logs + wall blocks) topped by a fence
        for (int u = u0 - 1; u <= u1 + 1; u++) for (int v = v0 - 1; v <= v1 + 1; v++) {
            boolean rim = (u == u0 - 1 || u == u1 + 1 || v == v0 - 1 || v == v1 + 1);
            if (!rim) continue;
            for (int y = 0; y >= -depth + 1; y--) cv.set(u, y, v, ((u + v) % 3 == 0) ? p.postLog : p.wall);
            // The three columns the stair run enters by stay unfenced.
            if (v == v0 - 1 && u >= u0 && u <= u0 + 2) continue;   // no fence above the stair head
            cv.set(u, 1, v, p.fence);
        }
        // the stair shaft: a 3-wide stair run along v at u0..u0+2, descending from the surface into the pit
        for (int s = 0; s < depth; s++) {
            int v = v0 + s;
            for (int u = u0; u <= u0 + 2; u++) {
                // Step s sits at dy -s in row v0+s, so the fourth step at dy -3 meets the air just
                // above the floor at -4. The stairs overwrite the air dug there earlier.
                cv.set(u, -s, v, p.stairDown);
                // clear headroom above each step
                for (int y = -s + 1; y <= 0; y++) cv.set(u, y, v, AIR);
            }
        }
        // mine stations with a tower frame on the pit floor along the back; a third one in wider pits
        int floorY = -depth + 1;
        // floorY is the first air level above the pit floor, where the stations and floor lanterns
        // stand.
        int cu = (u0 + u1) / 2;
        // The third station appears once the pit is at least 9 columns wide, which means W of 13
        // or more.
        for (int u : u1 - u0 >= 8 ? new int[]{ u1 - 1, cu, u0 + 4 } : new int[]{ u1 - 1, cu }) {
            cv.set(u, floorY, v1 - 1, p.mine);
            cv.set(u, floorY + 1, v1 - 1, p.mineFrame);
        }
        // stocked chest pair near the shaft head + lanterns at the yard corners
        cv.chestPair(u0 + 3, 1, v0 - 2);
        for (int[] c : new int[][]{{0, 0}, {W - 1, 0}, {0, D - 1}, {W - 1, D - 1}}) { cv.set(c[0], 1, c[1], p.post); cv.set(c[0], 2, c[1], p.post); cv.set(c[0], 3, c[1], p.lanternStanding); }
        // two lantern posts on the pit floor
        cv.set(u1, floorY, v0 + 1, p.post);    cv.set(u1, floorY + 1, v0 + 1, p.lanternStanding);
        cv.set(u0 + 3, floorY, v1, p.post);    cv.set(u0 + 3, floorY + 1, v1, p.lanternStanding);
    }

    // ---------------------------------------------------------------------------------------------------------
    // Workyard 5 — jail: a bar-fenced pen with a gate gap at the front, a row of cages along the back,
    // and a guard's barrel, chair and lantern.
    // ---------------------------------------------------------------------------------------------------------
    private static void jail(Canvas cv, Palette p) {
        int W = cv.W, D = cv.D;
        cv.floor(p.stoneA, p.stoneA);
        // bar-fenced rim with a 3-wide gate gap in the front row
        for (int u = 0; u < W; u++) for (int v = 0; v < D; v++) {
            boolean edge = (u == 0 || u == W - 1 || v == 0 || v == D - 1);
            if (!edge) continue;
            // The gate gap is the three columns centred on W/2; those front cells keep only the
            // floor.
            if (v == 0 && Math.abs(u - W / 2) <= 1) continue;   // gate gap
            boolean post = ((u == 0 || u == W - 1) && (v == 0 || v == D - 1));
            for (int y = 1; y <= 2; y++) cv.set(u, y, v, post ? p.wall : p.bars);
            if (post) cv.set(u, 3, v, p.lanternStanding);
        }
        // cages on every other column of the back row (v = D-2)
        for (int u = 1; u + 1 < W - 1; u += 2) cv.cage(u, D - 2);
        // guard kit: a barrel, a stair chair and a lantern on a post
        cv.set(1, 1, 1, p.barrel);
        // The lantern at (W-2, 2, 2) stands on the post placed just below it.
        cv.set(W - 2, 1, 1, p.chairStair); cv.set(W - 2, 2, 2, p.lanternStanding); cv.set(W - 2, 1, 2, p.post);
    }

    // ===========================================================================================================
    // helpers
    // ===========================================================================================================

    /**
     * Set a CropBlock's age: clamped to 7 for crops with at least 7 stages, otherwise halved and clamped to
     * the crop's max. Non-crop blocks are returned unchanged.
     */
    private static BlockState aged(BlockState crop, int age) {
        if (crop.m_60734_() instanceof CropBlock cb) {
            int max = cb.m_7419_();
            // Ages arrive as 2..7. Crops with 7 or more stages keep the age; smaller crops halve
            // it and cap it at their max. For example, max 3 with age 5 gives 2, and age 7 gives
            // 3.
            return cb.m_52289_(max >= 7 ? Math.min(7, age) : Math.min(max, age / 2));
        }
        return crop;
    }

    /** Four crop blocks in band order, picked by the lot hash and whether the faction is swampy. */
    private static BlockState[] cropsFor(long hash, boolean swampy) {
        BlockState w = Blocks.f_50092_.m_49966_();
        BlockState c = Blocks.f_50249_.m_49966_();
        BlockState pt = Blocks.f_50250_.m_49966_();
        BlockState b = Blocks.f_50444_.m_49966_();
        BlockState hemp = kenshiCrop(KCrop.HEMP);
        BlockState green = kenshiCrop(KCrop.GREENFRUIT);
        BlockState rice = kenshiCrop(KCrop.RICE);
        // swampy factions grow hemp, rice and greenfruit; others get one of three mixes
        if (swampy) return Math.floorMod(hash >>> 3, 2L) == 0
                ? new BlockState[]{ hemp, rice, hemp, green } : new BlockState[]{ hemp, green, hemp, rice };
        // The mix is picked from hash bits 3 and up, apart from the band shift in bits 0-1. Every
        // array has four entries, which the band index counts modulo.
        return switch ((int) Math.floorMod(hash >>> 3, 3L)) {
            case 0 -> new BlockState[]{ w, green, hemp, pt };
            case 1 -> new BlockState[]{ rice, w, green, b };
            default -> new BlockState[]{ hemp, c, w, green };
        };
    }

    /** The Kenshi harvest crop (a {@code KenshiCropBlock}), by {@link KCrop} key. */
    private static BlockState kenshiCrop(KCrop c) {
        return com.alvidor.block.KenshiBlocks.CROPS.get(c).get().m_49966_();
    }

    // ---------------------------------------------------------------------------------------------------------
    // Stock profiles
    // ---------------------------------------------------------------------------------------------------------
    private static final ItemStack[] STOCK_WAREHOUSE = {
            new ItemStack(Items.f_42405_, 48), new ItemStack(Items.f_42404_, 16),
            new ItemStack(Items.f_42413_, 24), new ItemStack(Items.f_151050_, 16),
            new ItemStack(Items.f_42416_, 8), new ItemStack(Items.f_42454_, 12),
            new ItemStack(Items.f_42401_, 16), new ItemStack(Items.f_42594_, 64) };
    /** Warehouse stock: the raw goods plus a fixed set of outfit pieces and food. */
    public static ItemStack[] stockWarehouse() {
        String[] gear = {"dustcoat", "dustcoat", "straw_hat", "straw_hat", "raider_leathers", "visored_helmet"};
        ItemStack[] food = {new ItemStack(com.alvidor.production.KFood.CHEWSTICKS.item(), 16),
                            new ItemStack(com.alvidor.production.KFood.DUSTWICH.item(), 8),
                            new ItemStack(com.alvidor.production.KFood.RICE.item(), 16)};
        // The result holds the 8 raw stacks, then 6 outfit pieces, then 3 foods: 17 stacks in all.
        ItemStack[] out = java.util.Arrays.copyOf(STOCK_WAREHOUSE, STOCK_WAREHOUSE.length + gear.length + food.length);
        for (int i = 0; i < gear.length; i++) out[STOCK_WAREHOUSE.length + i] = FactionOutfit.stack(gear[i]);
        System.arraycopy(food, 0, out, STOCK_WAREHOUSE.length + gear.length, food.length);
        return out;
    }
    private static final ItemStack[] STOCK_SMITHY    = {
            new ItemStack(Items.f_42413_, 16), new ItemStack(Items.f_151050_, 12), new ItemStack(Items.f_42416_, 6) };
    private static final ItemStack[] STOCK_FARM      = {
            new ItemStack(Items.f_42404_, 12), new ItemStack(Items.f_42499_, 8),
            new ItemStack(Items.f_42620_, 24), new ItemStack(Items.f_42619_, 16) };
    /** Farm stock: the field goods plus baked bread and chewsticks. */
    private static ItemStack[] stockFarm() {
        ItemStack[] base = STOCK_FARM;
        // The result holds 4 field stacks, then bread and chewsticks: 6 stacks in all.
        ItemStack[] out = java.util.Arrays.copyOf(base, base.length + 2);
        out[base.length] = new ItemStack(com.alvidor.production.KFood.BAKED_BREAD.item(), 12);
        out[base.length + 1] = new ItemStack(com.alvidor.production.KFood.CHEWSTICKS.item(), 8);
        return out;
    }
    private static final ItemStack[] STOCK_MINE      = {
            new ItemStack(Items.f_42413_, 8), new ItemStack(Items.f_151050_, 6), new ItemStack(Items.f_42594_, 32) };

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    /** Deepest foundation column a yard canvas will drop under a ground cell. */
    private static final int FOUNDATION_MAX = 10;

    // ===========================================================================================================
    // Canvas — per-lot-local (u,dy,v) coordinate transform + clipping + support checks + container stock
    // ===========================================================================================================

    private static final class Canvas {
        final WorldGenLevel level; final CityPlan.Lot lot; final int base; final BoundingBox chunk;
        final Direction front; final Rotation rot; final int W, D;
        boolean placed; ItemStack[] stock;
        private final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

        Canvas(WorldGenLevel level, CityPlan.Lot lot, int base, BoundingBox chunk) {
            this.level = level; this.lot = lot; this.base = base; this.chunk = chunk;
            this.front = lot.front();
            // Layouts are authored with the front at v == 0 and u running across it. For EAST/WEST
            // fronts the lot's w and d swap roles, so W is always the front width.
            boolean ns = front == Direction.NORTH || front == Direction.SOUTH;
            this.W = ns ? lot.w() : lot.d();
            this.D = ns ? lot.d() : lot.w();
            this.vOffset = new int[D];
            // Directional states are turned by the same quarter-turn that wx/wz apply to the
            // coordinates. Both are pure rotations, so a chest pair's LEFT/RIGHT halves stay
            // matched.
            this.rot = switch (front) {
                case EAST -> Rotation.CLOCKWISE_90;
                case SOUTH -> Rotation.CLOCKWISE_180;
                case WEST -> Rotation.COUNTERCLOCKWISE_90;
                default -> Rotation.NONE;
            };
        }
        /**
         * v == 0 always lands on the front edge: z0 for NORTH, z1 for SOUTH, x1 for EAST and x0
         * for WEST. For example, EAST maps (u=0, v=0) to (x1, z0).
         */
        int wx(int u, int v) { return switch (front) {
            case EAST -> lot.x1() - v; case SOUTH -> lot.x1() - u;
            case WEST -> lot.x0() + v; default -> lot.x0() + u; }; }
        int wz(int u, int v) { return switch (front) {
            case EAST -> lot.z0() + u; case SOUTH -> lot.z1() - v;
            case WEST -> lot.z1() - u; default -> lot.z0() + v; }; }

        /** True if any part of this lot overlaps the current chunk. */
        boolean touchesChunk() {
            // Both ends of each range are compared inclusively, so a lot sharing a single column
            // with the chunk still counts.
            return !(lot.x1() < chunk.m_162395_() || lot.x0() > chunk.m_162399_()
                    || lot.z1() < chunk.m_162398_() || lot.z0() > chunk.m_162401_());
        }

        /** The logical design: (u,dy,v) → block (insertion order preserved). */
        private final java.util.LinkedHashMap<Long, BlockState> design = new java.util.LinkedHashMap<>();
        /** Per-row height offset from {@code base} (0 = flat layout). */
        final int[] vOffset;
        /**
         * Long.MIN_VALUE means nothing is marked. The first chestPair or fillAt call wins and
         * later ones are ignored.
         */
        private long stockKey = Long.MIN_VALUE;            // (u,dy,v) of the container to stock
        /** Pack (u,dy,v) into one design-map key; dy is biased into a safe band. */
        private static long key(int u, int dy, int v) {
            // u and v are masked to 16 bits, and set() only stores 0..W-1 and 0..D-1. dy is biased
            // by 512, so dy from -512 up packs as a positive field; for example, the mine floor at
            // dy -4 packs as 508. The top 16 bits stay zero, so no key can equal the
            // Long.MIN_VALUE sentinel.
            return ((long) (u & 0xFFFF) << 32) | ((long) ((dy + 512) & 0xFFFF) << 16) | (v & 0xFFFF);
        }
        void set(int u, int dy, int v, BlockState st) {
            // Cells off the canvas are dropped, so layouts may write past the edges. A later set()
            // on the same cell replaces the state but keeps the cell's original place in the
            // iteration order.
            if (u < 0 || v < 0 || u >= W || v >= D) return;   // silent clip to the canvas
            design.put(key(u, dy, v), st);
        }
        private BlockState at(int u, int dy, int v) { return design.get(key(u, dy, v)); }

        /**
         * Would {@code st} at (u,dy,v) be supported by the design? Hanging lanterns need a solid block above;
         * standing lanterns and campfires need a solid block, fence or wall beneath; crops need farmland
         * beneath; everything else is placed as designed.
         */
        boolean supported(int u, int dy, int v, BlockState st) {
            Block b = st.m_60734_();
            if (b instanceof net.minecraft.world.level.block.LanternBlock) {
                if (Boolean.TRUE.equals(st.m_61143_(net.minecraft.world.level.block.LanternBlock.f_153459_))) {
                    BlockState up = at(u, dy + 1, v);
                    return up != null && up.m_280296_();        // hanging lantern: solid block above
                }
                return holds(at(u, dy - 1, v));                 // standing lantern: solid, fence or wall below
            }
            // The block checked here by identity is the one cropsFor stores as b, so it also needs
            // the farmland block beneath it.
            if (b instanceof CropBlock || b == Blocks.f_50444_) {
                return at(u, dy - 1, v) != null && at(u, dy - 1, v).m_60713_(Blocks.f_50093_); // crops on farmland
            }
            if (b instanceof net.minecraft.world.level.block.CampfireBlock) {
                return holds(at(u, dy - 1, v));                 // campfire: full block or fence/wall beneath
            }
            return true;                                        // wall/floor/stair/anvil/etc: place as designed
        }
        /** A block that can hold a lantern or campfire on top (a solid block or a fence/wall). */
        private static boolean holds(BlockState below) {
            if (below == null) return false;
            Block b = below.m_60734_();
            return below.m_280296_() || b instanceof net.minecraft.world.level.block.FenceBlock
                    || b instanceof net.minecraft.world.level.block.WallBlock;
        }

        /** Emit the supported design blocks inside the current chunk, then stock the marked container. */
        void flush() {
            // The design always covers the whole lot, so support is judged against every designed
            // cell before clipping. A lantern in this chunk whose holding block lies in the
            // neighbouring chunk is still placed. Support is checked against the design only,
            // never against blocks already in the world.
            for (Map.Entry<Long, BlockState> e : design.entrySet()) {
                long k = e.getKey();
                int u = (int) ((k >>> 32) & 0xFFFF), dy = (int) ((k >>> 16) & 0xFFFFL) - 512, v = (int) (k & 0xFFFFL);
                BlockState st = e.getValue();
                if (!supported(u, dy, v, st)) continue;          // unsupported prop
                int x = wx(u, v), z = wz(u, v);
                if (x < chunk.m_162395_() || x > chunk.m_162399_() || z < chunk.m_162398_() || z > chunk.m_162401_()) continue; // outside this chunk
                // vOffset shifts every dy of a row together, so a terraced field row keeps its
                // fence, crop and props on one level. Flat yards leave it all zero.
                int y0 = base + vOffset[v];                      // this row's ground level (terraced fields)
                mp.m_122178_(x, y0 + dy, z);
                level.m_7731_(mp, rot == Rotation.NONE ? st : st.m_60717_(rot), 2);
                placed = true;
                // solid, water, farmland and path ground cells get a foundation column underneath
                if (dy == 0 && (st.m_280296_() || st.m_60713_(Blocks.f_49990_) || st.m_60713_(Blocks.f_50093_)
                        || st.m_60713_(Blocks.f_152481_))) {
                    // Only dy == 0 cells of these kinds get a column; props and upper blocks never
                    // do.
                    foundation(x, y0, z, st);
                }
                // clear leftover blocks above a ground cell where the design leaves the space empty
                if (dy == 0) for (int above = 1; above <= 6; above++) {
                    mp.m_122178_(x, y0 + above, z);
                    // The check ignores whether that design entry was emitted, so a cell whose
                    // prop was dropped as unsupported is not cleared either. Designed blocks are
                    // never cleared here, whatever their iteration order.
                    if (!design.containsKey(key(u, above, v)) && !level.m_8055_(mp).m_60795_())
                        level.m_7731_(mp, AIR, 2);
                }
            }
            // Stocking runs after every block is emitted, so the container's block entity already
            // exists. Jail never marks a container, so nothing is stocked there.
            if (stockKey != Long.MIN_VALUE) {
                int u = (int) ((stockKey >>> 32) & 0xFFFF), dy = (int) ((stockKey >>> 16) & 0xFFFFL) - 512, v = (int) (stockKey & 0xFFFFL);
                fill(u, dy, v);
            }
        }
        /**
         * Fill below a ground cell until solid, fluid-free ground (at most {@link #FOUNDATION_MAX} deep).
         * Farmland, path, water and grass cells are backed by a fixed fill block, others by themselves.
         */
        private void foundation(int x, int floorY, int z, BlockState st) {
            // Farmland, path, water and grass columns are backed by one fixed block; other solid
            // ground is backed by its own state.
            BlockState fill = st.m_60713_(Blocks.f_50093_) || st.m_60713_(Blocks.f_152481_)
                    || st.m_60713_(Blocks.f_49990_) || st.m_60713_(Blocks.f_50546_) ? Blocks.f_50652_.m_49966_() : st;
            for (int y = floorY - 1; y >= floorY - FOUNDATION_MAX; y--) {
                mp.m_122178_(x, y, z);
                BlockState below = level.m_8055_(mp);
                // Filling stops at the first solid, fluid-free block. For example, solid ground 3
                // below the floor means two blocks are filled; deeper gaps stop after
                // FOUNDATION_MAX.
                if (below.m_280296_() && below.m_60819_().m_76178_()) break;
                level.m_7731_(mp, fill, 2);
            }
        }

        /**
         * This lays a 3x3 checker. For example, u=4, v=1 gives (1+0)&1 = 1, which picks the second
         * block.
         */
        void floor(BlockState first, BlockState second) {
            for (int u = 0; u < W; u++) for (int v = 0; v < D; v++)
                set(u, 0, v, (((u / 3 + v / 3) & 1) == 0) ? first : second);
        }
        /** Clear existing blocks up to {@code h} above the base so nothing is left over the yard. */
        void clearAbove(int h) {
            for (int u = 0; u < W; u++) for (int v = 0; v < D; v++) for (int y = 1; y <= h; y++) {
                int x = wx(u, v), z = wz(u, v);
                if (x < chunk.m_162395_() || x > chunk.m_162399_() || z < chunk.m_162398_() || z > chunk.m_162401_()) continue;
                mp.m_122178_(x, base + y, z);
                // This clears against the flat base and ignores vOffset, which is still all zero
                // when place() calls it.
                if (!level.m_8055_(mp).m_60795_()) level.m_7731_(mp, AIR, 2);
            }
        }
        /** A left+right ChestBlock pair at (u,dy,v) facing NORTH; first call remembers it for stocking. */
        void chestPair(int u, int dy, int v) {
            BlockState base0 = Blocks.f_50087_.m_49966_().m_61124_(net.minecraft.world.level.block.ChestBlock.f_51478_, Direction.NORTH);
            set(u, dy, v, base0.m_61124_(net.minecraft.world.level.block.ChestBlock.f_51479_, ChestType.LEFT));
            set(u + 1, dy, v, base0.m_61124_(net.minecraft.world.level.block.ChestBlock.f_51479_, ChestType.RIGHT));
            // The mark points at the left half. In the warehouse only the first pair (u=1) is
            // stocked, and in the smithy only the pair at v=1.
            if (stockKey == Long.MIN_VALUE) stockKey = key(u, dy, v);
        }
        /** Mark a non-chest container (barrel) for stocking, unless one is already marked. */
        void fillAt(int u, int dy, int v) { if (stockKey == Long.MIN_VALUE) stockKey = key(u, dy, v); }
        private void fill(int u, int dy, int v) {
            if (stock == null) return;
            int x = wx(u, v), z = wz(u, v);
            // Only the chunk holding the marked container stocks it, so a lot spanning several
            // chunks is filled once.
            if (x < chunk.m_162395_() || x > chunk.m_162399_() || z < chunk.m_162398_() || z > chunk.m_162401_()) return;
            // The height includes the row's vOffset, so a terraced field's barrel is found at its
            // raised level.
            mp.m_122178_(x, base + vOffset[v] + dy, z);
            if (level.m_7702_(mp) instanceof net.minecraft.world.Container c) {
                int slot = 0;
                // Stacks go into slots from 0 upward in profile order. Any stack past the
                // container's slot count is left out.
                for (ItemStack s : stock) if (slot < c.m_6643_()) c.m_6836_(slot++, s.m_41777_());
            }
        }
        /** A two-block cage (lower half at y=1, upper half at y=2) at (u,v). */
        void cage(int u, int v) {
            BlockState cage = com.alvidor.block.KenshiBlocks.CAGE.get().m_49966_();
            set(u, 1, v, cage.m_61124_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61401_,
                    net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER));
            set(u, 2, v, cage.m_61124_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61401_,
                    net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER));
        }
    }

    // ===========================================================================================================
    // Palette — the faction-aware blocks reused across a yard
    // ===========================================================================================================

    private static final class Palette {
        final BlockState floor, floorAccent, wall, post, postLog, plank, slabBottom;
        final BlockState stoneA, stoneB, gravel;
        final BlockState barrel, furnace, crafting, anvil, smithing, grindstone, campfire;
        final BlockState fence, fenceGate, lanternStanding, lanternHanging;
        final BlockState grass, path, farmland, composter, hay, pumpkin;
        final BlockState mine, mineFrame, bars, chairStair, stairDown, waterTank;
        final BlockState plinth, band, beam, boards, roof, chimney, vent;
        final boolean swampy;
        Palette(WorldFaction f) {
            // These three factions count as swampy, which switches cropsFor to the hemp, rice and
            // greenfruit mixes.
            this.swampy = f == WorldFaction.SWAMPERS || f == WorldFaction.SWAMP_NINJAS
                    || f == WorldFaction.ANTI_SLAVERS;
            this.floor = CityBuildingsFeature.roadBlock(f);
            this.floorAccent = CityBuildingsFeature.roadAccent(f);
            this.wall = CityWallFeature.wallBlock(f);
            this.post = CityWallFeature.wallColumnBlock(f);
            this.postLog = Blocks.f_50005_.m_49966_();
            this.plank = Blocks.f_50741_.m_49966_();
            this.slabBottom = Blocks.f_50399_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
            this.stoneA = Blocks.f_50222_.m_49966_();
            this.stoneB = Blocks.f_50387_.m_49966_();
            this.gravel = Blocks.f_49994_.m_49966_();
            this.barrel = Blocks.f_50618_.m_49966_().m_61124_(
                    net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61372_, Direction.UP);
            this.furnace = Blocks.f_50094_.m_49966_().m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.NORTH);
            this.crafting = Blocks.f_50091_.m_49966_();
            this.anvil = Blocks.f_50322_.m_49966_().m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.EAST);
            this.smithing = Blocks.f_50625_.m_49966_();
            this.grindstone = Blocks.f_50623_.m_49966_()
                    .m_61124_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61376_, AttachFace.FLOOR)
                    .m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.NORTH);
            this.campfire = Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, true).m_61124_(CampfireBlock.f_51228_, false);
            this.fence = Blocks.f_50479_.m_49966_();
            this.fenceGate = Blocks.f_50474_.m_49966_().m_61124_(FenceGateBlock.f_54117_, Direction.NORTH);
            this.lanternStanding = Blocks.f_50681_.m_49966_().m_61124_(net.minecraft.world.level.block.LanternBlock.f_153459_, false);
            this.lanternHanging = Blocks.f_50681_.m_49966_().m_61124_(net.minecraft.world.level.block.LanternBlock.f_153459_, true);
            this.grass = Blocks.f_50546_.m_49966_();
            this.path = Blocks.f_152481_.m_49966_();
            this.farmland = Blocks.f_50093_.m_49966_().m_61124_(
                    net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61423_, 7);
            this.composter = Blocks.f_50715_.m_49966_();
            this.hay = Blocks.f_50335_.m_49966_();
            this.pumpkin = Blocks.f_50143_.m_49966_().m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.NORTH);
            this.mine = com.alvidor.block.KenshiBlocks.STATIONS.get(com.alvidor.production.StationType.MINE).get().m_49966_();
            this.mineFrame = com.alvidor.block.KenshiBlocks.MULTIBLOCK_FRAME.get().m_49966_().m_61124_(
                    com.alvidor.block.MultiblockFrameBlock.SHAPE,
                    com.alvidor.block.MultiblockFrameBlock.Shape.TOWER);
            this.bars = Blocks.f_50183_.m_49966_();
            this.waterTank = com.alvidor.block.KenshiBlocks.PROPS.get(com.alvidor.production.PropBlock.Type.WATER_TANK)
                            .get().m_49966_();
            this.chairStair = Blocks.f_50269_.m_49966_().m_61124_(net.minecraft.world.level.block.StairBlock.f_56841_, Direction.SOUTH);
            this.stairDown = Blocks.f_50194_.m_49966_().m_61124_(net.minecraft.world.level.block.StairBlock.f_56841_, Direction.NORTH);
            this.plinth = CityWallFeature.wallPlinthBlock(f);
            this.band = CityWallFeature.wallBandBlock(f);
            this.beam = CityWallFeature.kb("kenshi_old_timber");
            this.boards = CityWallFeature.kb("kenshi_board_planks");
            this.roof = CityWallFeature.wallSlab(f);
            this.chimney = Blocks.f_50076_.m_49966_();
            this.vent = CityWallFeature.kDecor("kenshi_vent_grille");
        }
    }
}
