package com.alvidor.war.siege;

import com.alvidor.block.siege.SiegeEngineBlock;
import com.alvidor.block.turret.TurretBlock;
import com.alvidor.block.turret.TurretBlockEntity;
import com.alvidor.entity.siege.CatapultTier;
import com.alvidor.entity.siege.SiegeCampFootprint;
import com.alvidor.factions.FactionId;
import com.alvidor.item.SiegeEngineItem;
import com.alvidor.util.LoadedChunks;
import com.alvidor.war.Campaign;
import com.alvidor.war.Cargo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

/** Plans and builds a siege camp out of a campaign's cargo: machine platforms, a curved shield
 *  wall with turrets and a deck behind it, cover spots for the troops and a campfire. */
public final class CampBuilder {

    /**
     * Read only outside this file.
     */
    public static final int RADIUS = 12;
    /**
     * Upper bound on the reported build time; 1200 ticks is 60 seconds at 20 ticks per second.
     */
    public static final long BUILD_TICKS = 1200;

    /** Machine cap for ordinary campaigns. */
    static final int MAX_MACHINES = 6;
    /** Machine cap for scripted campaigns. */
    static final int MAX_MACHINES_SCRIPTED = 14;

    /** Blocks the build may place per second. */
    public static final int PER_SECOND = 10;

    /** Half-width of a machine's platform (5x5). */
    static final int PLATFORM_HALF = 2;
    static final int PLATFORM_LIFT = 3;
    /** Spacing between machines in a row, and between machine rows. */
    static final double ROW_STEP = 7, ROW_BACK = 8;

    /** How far in front of the site the shield wall stands. */
    static final int SHIELD_OUT = 11;
    /** Base height of the shield wall. */
    static final int SHIELD_H = 2;
    static final int SHIELD_HALF = 12;
    /** Upper bound for the camp's half-width. */
    static final int MAX_HALF = 30;
    /** How far the wall's ends bend back, as a share of the half-width. */
    static final double BEND_SHARE = 0.3;
    /**
     * Caps both the turrets taken from the cargo and the turret slots along the wall.
     */
    static final int MAX_TURRETS = 12;
    /** Spacing between troop cover spots. */
    static final double COVER_GAP = 1.6;


    private CampBuilder() {}

    public static int maxMachines(Campaign campaign) {
        return campaign.scripted ? MAX_MACHINES_SCRIPTED : MAX_MACHINES;
    }

    /** A machine to be deployed: the cargo item that pays for it, and its tier. */
    record Machine(Item item, CatapultTier tier) {}

    /** Whether the stack is building material: a full, solid block that is neither a siege
     *  engine nor a turret. */
    static boolean material(ItemStack s) {
        if (!(s.m_41720_() instanceof BlockItem bi)) return false;
        Block b = bi.m_40614_();
        if (b instanceof SiegeEngineBlock
                || b instanceof TurretBlock) return false;
        var bs = b.m_49966_();
        return bs.m_60804_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_)
                && bs.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
    }

    /** The tiers of the siege engines in the cargo, in cargo order. */
    public static List<CatapultTier> machines(Cargo cargo) {
        // Always uses the ordinary cap, even for scripted campaigns.
        return machines(cargo, MAX_MACHINES);
    }

    /**
     * Each item in a stack counts as one machine. Stacks are read in cargo order until the cap is
     * reached. Empty cargo or a cap of zero gives an empty list.
     */
    public static List<CatapultTier> machines(Cargo cargo, int max) {
        List<CatapultTier> out = new ArrayList<>();
        for (ItemStack s : cargo.train())
            if (s.m_41720_() instanceof BlockItem bi
                    && bi.m_40614_() instanceof SiegeEngineBlock e)
                for (int i = 0; i < s.m_41613_(); i++)
                    if (out.size() < max) out.add(e.tier);
        return out;
    }

    /** The camp, planned: reads the ground, spends nothing. */
    public static Camp plan(ServerLevel level, CampSite.Site at, Cargo cargo) {
        // Sizes the camp as if for 20 soldiers.
        return plan(level, at, cargo, 20);
    }

    /** The number of soldiers sizes the camp and its cover spots. */
    public static Camp plan(ServerLevel level, CampSite.Site at, Cargo cargo, int soldiers) {
        return plan(level, at, cargo, soldiers, MAX_MACHINES);
    }

    public static Camp plan(ServerLevel level, CampSite.Site at, Cargo cargo, int soldiers,
                            int maxMachines) {
        // The front faces the entry's wall point; (px, pz) runs sideways along the front.
        double fx = at.entry().wallX() - at.x(), fz = at.entry().wallZ() - at.z();
        // The floor keeps the division finite when the entry's wall point is the site itself.
        double mag = Math.max(1e-6, Math.hypot(fx, fz));
        fx /= mag; fz /= mag;
        // Side axis, a quarter turn from the front: front (1, 0) gives side (0, 1).
        double px = -fz, pz = fx;
        Camp camp = new Camp(at.x(), at.y(), at.z(), fx, fz, at.entry());
        // blind when the site's ground was not surveyed or its column is not loaded
        camp.blind = !at.scored()
                || !LoadedChunks.column(level, at.x(), at.z());

        // The cargo's building blocks, most plentiful first, with a shared budget.
        Map<Item, Integer> stock = new LinkedHashMap<>();
        for (ItemStack s : cargo.train())
            if (material(s)) stock.merge(s.m_41720_(), s.m_41613_(), Integer::sum);
        List<Item> order = new ArrayList<>(stock.keySet());
        // Most plentiful first. List.sort is stable, so equal counts keep cargo order.
        order.sort((a, b) -> stock.get(b) - stock.get(a));
        // One-element array so take() can spend from the shared total.
        int[] budget = {stock.values().stream().mapToInt(Integer::intValue).sum()};
        Map<Item, Integer> left = new LinkedHashMap<>(stock);
        // Siege engines and turrets from the cargo, each up to its cap.
        List<Machine> eng = new ArrayList<>();
        List<Item> turretItems = new ArrayList<>();
        // Every item in a stack counts. Engines past maxMachines and turrets past MAX_TURRETS stay
        // in the cargo.
        for (ItemStack s : cargo.train()) {
            if (!(s.m_41720_() instanceof BlockItem bi)) continue;
            for (int i = 0; i < s.m_41613_(); i++)
                if (bi.m_40614_() instanceof SiegeEngineBlock e
                        && eng.size() < maxMachines) eng.add(new Machine(s.m_41720_(), e.tier));
                else if (bi.m_40614_() instanceof TurretBlock
                        && turretItems.size() < MAX_TURRETS) turretItems.add(s.m_41720_());
        }

        // Machines stand in rows centred on the site; a row holds as many as fit ROW_STEP apart
        // within the band, further rows step back by ROW_BACK.
        Direction facing = Direction.m_122364_(Math.toDegrees(Math.atan2(-fx, fz)));
        // Example: 2 machines and 20 soldiers give max(13, 13.84), so a half-width of 13.
        int half = half(soldiers, eng.size());
        double bend = half * BEND_SHARE;
        // Machines keep 6 blocks clear of each end. A half-width of 13 gives a band of ±7.
        double safeBand = Math.max(0, half - 6);
        int perRow = eng.size();
        // Rows are split only when an even spread would be closer than ROW_STEP. With a band of 7
        // and 4 machines, 14/3 is below 7, so 3 go in a row. A band of 0 puts one machine in each
        // row.
        if (eng.size() > 1 && 2.0 * safeBand / (eng.size() - 1) < ROW_STEP)
            perRow = Math.max(1, (int) (2.0 * safeBand / ROW_STEP) + 1);
        for (int i = 0; i < eng.size(); i++) {
            Machine m = eng.get(i);
            int row = i / perRow;
            int col = i % perRow;
            // The last row may be partial and is centred on its own count.
            int inRow = Math.min(perRow, eng.size() - row * perRow);
            double machPitch = inRow > 1 ? Math.min(ROW_STEP, 2.0 * safeBand / (inRow - 1)) : 0;
            // Example: 3 in a row at pitch 7 sit at -7, 0 and 7.
            double off = (col - (inRow - 1) / 2.0) * machPitch;
            double back = row * ROW_BACK;
            // Later rows step away from the front.
            int mx = (int) Math.round(at.x() + px * off - fx * back);
            int mz = (int) Math.round(at.z() + pz * off - fz * back);
            int top = Integer.MIN_VALUE;
            // 5x5 matches PLATFORM_HALF of 2.
            int[][] gnd = new int[5][5];
            for (int ox = -PLATFORM_HALF; ox <= PLATFORM_HALF; ox++)
                for (int oz = -PLATFORM_HALF; oz <= PLATFORM_HALF; oz++) {
                    int g = ground(level, mx + ox, mz + oz, at.y());
                    gnd[ox + PLATFORM_HALF][oz + PLATFORM_HALF] = g;
                    top = Math.max(top, g);
                }
            int need = 0;
            // Counts exactly the blocks the fill below places. If the budget cannot pay for all of
            // them, no platform is built.
            for (int[] g : gnd) for (int x : g) need += Math.max(0, Math.min(3, top - x));
            List<Camp.Place> platform = new ArrayList<>();
            if (need <= budget[0]) {
                for (int ox = -PLATFORM_HALF; ox <= PLATFORM_HALF; ox++)
                    for (int oz = -PLATFORM_HALF; oz <= PLATFORM_HALF; oz++) {
                        // fill each column up to the highest ground, at most 3 blocks deep
                        int g0 = gnd[ox + PLATFORM_HALF][oz + PLATFORM_HALF];
                        // A column more than 3 below the top is filled only in its top three
                        // blocks.
                        for (int y = Math.max(g0, top - 3); y < top; y++)
                            platform.add(new Camp.Place(mx + ox, y, mz + oz, Camp.Part.PLATFORM,
                                    take(order, left, budget), 0));
                    }
                camp.plan.addAll(platform);
            } else top = ground(level, mx, mz, at.y());
            camp.plan.add(new Camp.Place(mx, top, mz, Camp.Part.MACHINE, key(m.item()), facing.m_122416_()));
        }

        // Turret slots along the wall, spread evenly and kept out of the middle.
        Set<Integer> turrets = new LinkedHashSet<>();
        for (int i = 0; i < turretItems.size(); i++) {
            // Slots spread from -(half-2) to half-2. Example: half-width 13 with 3 turrets gives
            // -11, 0 and 11, and the 0 then moves to 7.
            int t = turretItems.size() == 1 ? half - 2
                    : (int) Math.round(-(half - 2)
                    + i * (2.0 * (half - 2)) / (turretItems.size() - 1));
            // The middle 13 cells are kept free, which includes the wall gaps at ±4 and ±5.
            if (Math.abs(t) <= 6) t = t < 0 ? -7 : 7;
            while (turrets.contains(t) && Math.abs(t) < half) t += t < 0 ? -1 : 1;
            // Still taken slots are dropped by the set, so fewer slots than turrets can remain.
            turrets.add(t);
        }
        // The shield wall: a curve in front of the site, bending back towards its ends,
        // with a deck of up to two cells behind it.
        Set<Long> wall = new HashSet<>();
        Set<Long> stands = new HashSet<>();
        List<Camp.Place> standPlan = new ArrayList<>();
        List<Camp.Place> turretParts = new ArrayList<>();
        // Turret items are handed out in cargo order as slotted cells are reached.
        Iterator<Item> tq = turretItems.iterator();
        for (int t = -half; t <= half; t++) {
            // gaps in the wall at |t| 4 and 5
            if (Math.abs(t) == 4 || Math.abs(t) == 5) continue;
            // Example: half-width 13 and bend 3.9 give 11 out at the centre and 7.1 at the ends.
            double out = SHIELD_OUT - bend * ((double) t / half) * ((double) t / half);
            int sx = (int) Math.round(at.x() + fx * out + px * t);
            int sz = (int) Math.round(at.z() + fz * out + pz * t);
            // Rounding can map two cells onto one column. Only x and z form the key, and a repeat
            // is skipped.
            if (!wall.add(BlockPos.m_121882_(sx, 0, sz))) continue;
            int g = ground(level, sx, sz, at.y());
            boolean tt = turrets.contains(t) && tq.hasNext();
            // one block higher on even cells without a turret
            int h = SHIELD_H + (tt || Math.floorMod(t, 2) != 0 ? 0 : 1);
            int done = 0;
            // Stops once material runs out, so the wall can come out short.
            for (int n = 0; n < h && budget[0] > 0; n++) {
                camp.plan.add(new Camp.Place(sx, g + n, sz, Camp.Part.SHIELD, take(order, left, budget), 0));
                done++;
            }
            // Sits on what was built, at most 2 up. On a turret cell that is the top of its 2-high
            // wall.
            if (tt) turretParts.add(new Camp.Place(sx, g + Math.min(done, 2), sz, Camp.Part.TURRET,
                    key(tq.next()), facing.m_122416_()));
            // Deck cells are filled from their own ground up to this level, two blocks above the
            // wall cell's ground.
            int top = g + SHIELD_H;
            for (int back = 1; back <= 2; back++) {
                int kx = (int) Math.round(at.x() + fx * (out - back) + px * t);
                int kz = (int) Math.round(at.z() + fz * (out - back) + pz * t);
                if (!wall.contains(BlockPos.m_121882_(kx, 0, kz)) && stands.add(BlockPos.m_121882_(kx, 0, kz))) {
                    int dg = ground(level, kx, kz, at.y());
                    for (int y = dg; y < top; y++)
                        standPlan.add(new Camp.Place(kx, y, kz, Camp.Part.PLATFORM, "", 0));
                    // every sixth cell a step one lower behind the deck
                    if (back == 2 && Math.floorMod(t, 6) == 0) {
                        int ux = (int) Math.round(at.x() + fx * (out - 3.0) + px * t);
                        int uz = (int) Math.round(at.z() + fz * (out - 3.0) + pz * t);
                        int ug = ground(level, ux, uz, at.y());
                        for (int y = ug; y < top - 1; y++)
                            standPlan.add(new Camp.Place(ux, y, uz, Camp.Part.PLATFORM, "", 0));
                    }
                    // Every third cell puts a post on the back row of the deck, standing on top of
                    // it.
                    if (back == 2 && Math.floorMod(t, 3) == 0)
                        camp.posts.add(new BlockPos(kx, top, kz));
                }
            }
        }
        // the deck is built only from what the wall left over
        for (Camp.Place p : standPlan) { if (budget[0] <= 0) break; camp.plan.add(new Camp.Place(
                p.x(), p.y(), p.z(), p.part(), take(order, left, budget), 0)); }
        // Turrets come after wall and deck, and step() places in plan order.
        camp.plan.addAll(turretParts);
        // Without deck posts, post a line on the ground behind the wall instead.
        if (camp.posts.isEmpty())
            for (int t = -3; t <= 3; t++) {
                // Seven posts, 3 apart, 9 out towards the front.
                int pxc = (int) Math.round(at.x() + fx * 9.0 + px * t * 3);
                int pzc = (int) Math.round(at.z() + fz * 9.0 + pz * t * 3);
                camp.posts.add(new BlockPos(pxc, ground(level, pxc, pzc, at.y()), pzc));
            }

        // Cover spots for the soldiers, in ranks behind the site.
        int cells = Math.max(4, (int) (2 * (half - 4) / COVER_GAP));
        // Ceiling division: 20 soldiers at 11 to a rank need 2 ranks.
        int ranks = (Math.max(1, soldiers) + cells - 1) / cells;
        // There is at least one cover spot, even with no soldiers.
        for (int i = 0; i < Math.max(1, soldiers); i++) {
            int row = i / cells;
            int col = i % cells;
            double back = 5.0 + row * COVER_GAP;
            double lat = (col - (cells - 1) / 2.0) * COVER_GAP;
            int cx = (int) Math.round(at.x() - fx * back + px * lat);
            int cz = (int) Math.round(at.z() - fz * back + pz * lat);
            camp.cover.add(new BlockPos(cx, ground(level, cx, cz, at.y()), cz));
        }

        // A campfire behind the last rank, if any material is left.
        if (budget[0] > 0) {
            // 3.6 blocks behind the last rank, which stands at 5 + (ranks - 1) * 1.6.
            double back = 7.0 + ranks * COVER_GAP;
            int fx0 = (int) Math.round(at.x() - fx * back);
            int fz0 = (int) Math.round(at.z() - fz * back);
            // Spends one material block, though place() sets a fixed block for the fire.
            camp.plan.add(new Camp.Place(fx0, ground(level, fx0, fz0, at.y()), fz0,
                    Camp.Part.FIRE, take(order, left, budget), 0));
        }
        return camp;
    }

    /** The camp's half-width, grown by machines and soldiers, between 12 and MAX_HALF. */
    static int half(int soldiers, int machines) {
        // Example: 6 machines give 27. The cap of 30 is reached from 7 machines.
        return (int) Math.max(12, Math.min(MAX_HALF, Math.max(machines * 3.5 + 6,
                Math.sqrt(Math.max(1, soldiers)) * 2.2 + 4)));
    }

    /** Reserves one block of the first material still available; "" once the stock is spent. */
    private static String take(List<Item> order, Map<Item, Integer> left, int[] budget) {
        // Drains the most plentiful item before touching the next.
        for (Item it : order) {
            int n = left.getOrDefault(it, 0);
            if (n > 0) { left.put(it, n - 1); budget[0]--; return key(it); }
        }
        return "";
    }

    private static String key(Item item) {
        // String.valueOf turns a missing key into "null" rather than throwing.
        return String.valueOf(ForgeRegistries.ITEMS.getKey(item));
    }

    /** The surface height, or the fallback where the chunk is not loaded. */
    private static int ground(ServerLevel level, int x, int z, int fallback) {
        return LoadedChunks.surfaceOr(level,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z, fallback);
    }

    /** Places as much of the plan as the elapsed ticks allow, stopping at an unloaded block. */
    public static void step(ServerLevel level, Campaign campaign, Camp camp, long since) {
        // Ten blocks are due from tick 0, plus ten every 20 ticks. Example: since 45 gives 30.
        int due = (int) Math.min(camp.plan.size(), (since / 20L + 1L) * PER_SECOND);
        SiegeCampFootprint station = SiegeCampFootprint.get(level);
        BlockPos stationKey = camp.center();
        while (camp.done < due) {
            Camp.Place p = camp.plan.get(camp.done);
            // Returns without advancing, so the next call retries this same place.
            if (!LoadedChunks.block(level, p.pos())) return;
            // Advances before placing, so a place skipped inside place() is not retried.
            camp.done++;
            place(level, campaign, camp, station, stationKey, p);
        }
    }

    /** Places the rest of the plan at once. */
    public static void finish(ServerLevel level, Campaign campaign, Camp camp) {
        // Large enough that due becomes the plan size without overflowing. Unloaded blocks still
        // stop it.
        step(level, campaign, camp, Long.MAX_VALUE / 4);
    }

    /** Ticks the build takes at PER_SECOND, capped at BUILD_TICKS. */
    public static long buildTicks(Camp camp) {
        // Example: 150 places give (15 + 2) * 20 = 340 ticks.
        return Math.min(BUILD_TICKS,
                (camp.plan.size() / PER_SECOND + 2) * 20L);
    }

    private static void place(ServerLevel level, Campaign campaign, Camp camp,
                              SiegeCampFootprint station, BlockPos stationKey, Camp.Place p) {
        BlockPos pos = p.pos();
        BlockState was = level.m_8055_(pos);
        // Nothing is recorded or taken from the cargo where this check fails.
        if (!was.m_247087_()) return;
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(p.item()));
        // The item leaves the cargo only here, one per placed block.
        if (item == null || item == Items.f_41852_
                || !campaign.cargo.takeOne(item)) return;
        // The prior state is recorded before the change, and the result after it.
        station.record(stationKey, pos, was);
        switch (p.part()) {
            case PLATFORM, SHIELD -> level.m_7731_(pos,
                    ((BlockItem) item).m_40614_().m_49966_(), 3);
            case FIRE -> level.m_7731_(pos, Blocks.f_50683_.m_49966_(), 3);
            case MACHINE -> {
                SiegeEngineBlock b = (SiegeEngineBlock) ((BlockItem) item).m_40614_();
                // Items without a mark count as mark 1.
                int mark = item instanceof SiegeEngineItem si ? si.mark : 1;
                // The cargo item is spent even when placeAt fails, but only a success is listed.
                if (SiegeEngineBlock.placeAt(level, pos, b.tier, mark,
                        Direction.m_122407_(p.facing()), false))
                    camp.machines.add(pos);
            }
            case TURRET -> {
                // aimed along the camp's front
                level.m_7731_(pos, ((BlockItem) item).m_40614_().m_49966_()
                        .m_61124_(TurretBlock.ROTATION,
                                TurretBlock.aimSegment(
                                        Direction.UP, camp.fx, 0, camp.fz)), 3);
                if (level.m_7702_(pos) instanceof TurretBlockEntity tbe) {
                    // A player owner takes precedence over the faction.
                    if (campaign.owner != null) tbe.setOwner(campaign.owner);
                    else tbe.setOwnerFaction(
                            FactionId.fromString(campaign.faction));
                }
                camp.turrets.add(pos);
            }
        }
        station.notePlaced(stationKey, pos, level.m_8055_(pos));
    }
}
