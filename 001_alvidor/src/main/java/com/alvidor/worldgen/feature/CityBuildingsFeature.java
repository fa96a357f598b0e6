package com.alvidor.worldgen.feature;

import com.google.common.collect.ImmutableList;
import com.alvidor.block.MedBedBlock;
import com.alvidor.block.RepairBedBlock;
import com.alvidor.block.TraderChestBlockEntity;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionWeapons;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.KenshiSwordItem;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.BuildingCatalog;
import com.alvidor.worldgen.city.BuildingStructures;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraftforge.registries.RegistryObject;

/**
 * Builds the ground and buildings of cities in the current chunk.
 *
 * <ol>
 *   <li><b>Zone pass</b> — per column: streets, plazas and gates get the
 *       road floor (with lamps and kerbs), yards get a worn or biome floor,
 *       and the approaches outside each gate get a sloped apron.</li>
 *   <li><b>Lot pass</b> — every lot whose building structure fits gets its
 *       footprint flattened and cleared, the structure placed, and its chests
 *       stocked.</li>
 * </ol>
 */
public final class CityBuildingsFeature extends Feature<NoneFeatureConfiguration> {

    public CityBuildingsFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /** Width of the sloped rim outside a gate apron. */
    private static final int TALUS_W = 24;
    /**
     * Gate rims are raised only where their top is above this height.
     */
    private static final int SEA = 63;
    /** Deepest fill below a village lot's floor. */
    private static final int FOUNDATION_MAX = 6;
    /** Longest paved path from a door towards the street. */
    private static final int PATH_MAX = 10;
    /** Depth of the cleared apron in front of a village building. */
    private static final int DOORSTEP_APRON = 2;
    /**
     * How far the ground outside may differ beyond the allowed climb before an apron cell is
     * treated as sloping and gets stairs.
     */
    private static final int STAIR_TOLERANCE = 2;

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // With no continents layout, no active biome source or no nearby city, nothing is placed.
        if (!KenshiBiomeComputer.isContinents()) return false;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return false;
        WorldGenLevel level = ctx.m_159774_();
        long seed = level.m_7328_();
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());

        // Rounds down to the chunk origin, negatives included, because the shift is arithmetic.
        // For example, x = -5 becomes -16.
        int startX = (ctx.m_159777_().m_123341_() >> 4) << 4;
        int startZ = (ctx.m_159777_().m_123343_() >> 4) << 4;
        // Query from the chunk centre.
        List<CitySites.City> cities = CitySites.nearby(seed, startX + 8, startZ + 8, tdf);
        if (cities.isEmpty()) return false;

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        // Template blocks that are skipped when a building is placed.
        BlockIgnoreProcessor noArtefacts = new BlockIgnoreProcessor(
                ImmutableList.of(Blocks.f_50016_, Blocks.f_50627_, Blocks.f_50678_,
                        Blocks.f_50454_, Blocks.f_50677_));

        for (CitySites.City c : cities) {
            // Every chunk rebuilds the plan from the city and seed. Zones and lots line up across
            // chunk borders only if this is deterministic.
            CityPlan plan = CityPlan.of(c, seed);
            int baseY = c.flatY();
            BlockState roadMat = roadBlock(c.faction());
            // Only towns get paved floors.
            boolean paved = c.town();

            // 1) Per-column terrain: floors for streets, plazas, gates and
            //    yards, plus the aprons outside each gate.
            for (int dx = 0; dx < 16; dx++) {
                int bx = startX + dx;
                NEXT:
                for (int dz = 0; dz < 16; dz++) {
                    int bz = startZ + dz;
                    CityPlan.Zone z = plan.zoneAt(bx, bz);

                    if (z != CityPlan.Zone.OUT) {
                        // No water inside the city: replace it with stone.
                        for (int y = baseY - 8; y <= baseY + 16; y++) {
                            mp.m_122178_(bx, y, bz);
                            if (level.m_6425_(mp).m_205070_(FluidTags.f_13131_)) {
                                level.m_7731_(mp, Blocks.f_50069_.m_49966_(), 2);
                            }
                        }
                    }

                    // Streets, plazas and gate cores get the road floor.
                    if (z == CityPlan.Zone.STREET || z == CityPlan.Zone.PLAZA || z == CityPlan.Zone.GATE) {
                        if (paved) {
                            int gy = baseY + plan.relief(bx, bz);
                            mp.m_122178_(bx, gy, bz);
                            // A lamp every 16 blocks on both axes.
                            boolean floorLamp = Math.floorMod(bx, 16) == 0 && Math.floorMod(bz, 16) == 0;
                            // Cells bordering a yard get the accent block as a kerb.
                            boolean kerb = !floorLamp && (
                                    isYard(plan, bx + 1, bz) || isYard(plan, bx - 1, bz)
                                 || isYard(plan, bx, bz + 1) || isYard(plan, bx, bz - 1));
                            level.m_7731_(mp, floorLamp ? CityWallFeature.wallGlow(c.faction())
                                    : (kerb ? roadAccent(c.faction()) : roadMat), 2);
                            fillGap(level, mp, bx, bz, gy, roadMat);
                            placed = true;
                        }
                        continue;
                    }
                    if (z == CityPlan.Zone.YARD) {
                        if (paved) {
                            int gy = baseY + plan.relief(bx, bz);
                            // Yard cells two blocks from a lot are worn; the rest
                            // keep the biome's surface block (gravel if none).
                            boolean trodden = plan.lotAt(bx + 2, bz) != null || plan.lotAt(bx - 2, bz) != null
                                    || plan.lotAt(bx, bz + 2) != null || plan.lotAt(bx, bz - 2) != null;
                            BlockState biomeTop = KenshiSurfaceFeature.mapColumnBlock(bx, gy, bz);
                            BlockState floorMat = trodden ? Blocks.f_152481_.m_49966_()
                                    : biomeTop != null ? biomeTop : Blocks.f_49994_.m_49966_();
                            mp.m_122178_(bx, gy, bz);
                            level.m_7731_(mp, floorMat, 2);
                            fillGap(level, mp, bx, bz, gy, floorMat);
                            placed = true;
                        }
                        continue;
                    }
                    // All other zones: aprons leading out of each gate, sloping
                    // from the city level towards the ground outside.
                    for (CityPlan.Gate g : plan.gates) {
                        int sx = g.dir().m_122429_();
                        int sz = g.dir().m_122431_();
                        // Distance from the gate along its outward direction. For a gate at (100,
                        // 200) facing east, cell (105, 197) has along 5 and perp 3.
                        int along = (bx - g.x()) * sx + (bz - g.z()) * sz;
                        int perp = (bx - g.x()) * sz - (bz - g.z()) * sx;
                        if (along <= 0 || along > 104) continue;
                        // Only as far as this gate's own approach.
                        int gateLen = (g.approachX() - g.x()) * sx + (g.approachZ() - g.z()) * sz;
                        if (along > gateLen + 2) continue;
                        // The apron widens from a half-width of 3 near the gate to at most 6.
                        // Along 1 or 2 gives 3, along 3 gives 4, and along 5 or more gives 6.
                        int apronHalf = Math.min(6, 3 + Math.max(0, along - 2));
                        int aperp = Math.abs(perp);
                        if (aperp > apronHalf + TALUS_W) continue;
                        int cgx = g.x() + sx * along, cgz = g.z() + sz * along;
                        // The ground is sampled on the gate's centre line at this distance, so
                        // every cell of one cross-section shares one profile height.
                        int ctrTerr = plan.cityGroundY(cgx, cgz, tdf.surfaceHeightAt(cgx, cgz));
                        // The outside ground is floored at 64, one above SEA, so an apron never
                        // aims at or below sea level.
                        int diffT = Math.max(ctrTerr - 1, 64) - baseY;
                        // The first four blocks past the gate stay at city level. Beyond them the
                        // profile may move one block per step, so along 10 allows up to 6 blocks
                        // of difference.
                        int eff = Math.max(0, along - 4);
                        // The apron can climb or drop at most one block per step past
                        // the first four; a larger difference means a sloped ramp.
                        boolean sloping = Math.abs(diffT) > eff + STAIR_TOLERANCE;
                        // The ground difference is clamped to plus or minus eff. With diffT -8 at
                        // along 7, eff is 3, the floor sits at baseY - 3, and the cell counts as
                        // sloping because 8 > 3 + 2.
                        int profY = baseY + Math.max(-eff, Math.min(eff, diffT));
                        int colTop = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, bx, bz) - 1;
                        if (aperp <= apronHalf) {
                            // Apron floor, with stairs down the middle of a slope.
                            boolean stair = sloping && aperp <= apronHalf - 1;
                            mp.m_122178_(bx, profY, bz);
                            level.m_7731_(mp, stair
                                            ? CityWallFeature.wallStair(c.faction())
                                                .m_61124_(StairBlock.f_56841_,
                                                        diffT < 0 ? g.dir().m_122424_() : g.dir())
                                            : roadMat, 2);
                            // Fill the gap under the apron down to solid ground.
                            int fillLo = Math.max(level.m_141937_(),
                                    sloping && diffT > 0 ? profY - 3 : colTop);
                            for (int y = profY - 1; y > fillLo; y--) {
                                mp.m_122178_(bx, y, bz);
                                if (level.m_8055_(mp).m_280296_()) break;
                                level.m_7731_(mp,
                                        y >= profY - 2 ? CityWallFeature.wallBlock(c.faction())
                                                : Blocks.f_50069_.m_49966_(), 2);
                            }
                            // Five blocks of headroom, except inside the wall and towers.
                            CityPlan.Zone az = plan.zoneAt(bx, bz);
                            // Wall and tower cells keep their blocks, so the gate walls are not
                            // cut open by the headroom clearing.
                            if (az != CityPlan.Zone.WALL && az != CityPlan.Zone.TOWER) {
                                for (int y = profY + 1; y <= profY + 5; y++) {
                                    mp.m_122178_(bx, y, bz);
                                    if (!level.m_8055_(mp).m_60795_()) {
                                        level.m_7731_(mp, Blocks.f_50016_.m_49966_(), 2);
                                    }
                                }
                            }
                            placed = true;
                            // The first gate whose apron claims a cell wins. Later gates in
                            // plan.gates never touch that cell, so gate order decides where aprons
                            // overlap.
                            continue NEXT;
                        }
                        // Outside the city: a stone rim sloping down from the apron edge.
                        if (z != CityPlan.Zone.OUT) continue;
                        // The rim drops one block for each block sideways past the apron edge.
                        // With profY 80, apronHalf 6 and aperp 10, top is 76. TALUS_W caps how far
                        // sideways the rim reaches.
                        int top = profY - (aperp - apronHalf);
                        // The rim is raised only where its top is above both sea level and the
                        // existing column, and it fills from the column top upwards.
                        if (top > SEA && top > colTop) {
                            for (int y = colTop + 1; y <= top; y++) {
                                mp.m_122178_(bx, y, bz);
                                if (!level.m_8055_(mp).m_280296_()) {
                                    level.m_7731_(mp, Blocks.f_50069_.m_49966_(), 2);
                                }
                            }
                            placed = true;
                            continue NEXT;
                        }
                    }
                }
            }

            // 2) Lot buildings placed from structure templates.
            for (CityPlan.Lot lot : plan.lots) {
                // A coarse test with a two-block margin. The exact test against the rotated
                // footprint follows below.
                if (lot.x1() < startX - 2 || lot.x0() > startX + 17
                        || lot.z1() < startZ - 2 || lot.z0() > startZ + 17) continue;

                // A building is only placed when its structure fits the lot in
                // some orientation. Lots without a named building (and not a
                // shop) take the largest fitting residential structure.
                ServerLevel sl = level.m_6018_();
                net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate tmpl = null;
                Rotation rot = Rotation.NONE;
                String ownerId = lot.building();
                // Shop lots without a named building get no residential fallback and are skipped.
                if (ownerId == null && lot.shop() < 0) ownerId = residentialFor(sl, lot, c.faction().toFactionId());
                if (ownerId != null) {
                    Optional<net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate> t =
                            loadBuilding(sl, ownerId);
                    Rotation fit = t.isPresent() ? fitRotation(t.get(), lot) : null;
                    if (fit != null) { tmpl = t.get(); rot = fit; }
                    else if (lot.building() != null) {
                        warnOnce(lot.building(), t.isPresent()
                                ? "structure larger than the reserved pad " + lot.w() + "×" + lot.d()
                                : "structure not found (world/config/jar)");
                    }
                }
                if (tmpl == null) continue;

                // Rotated footprint, anchored to the lot's front and centred on it.
                net.minecraft.core.Vec3i size = tmpl.m_163801_();
                // Quarter turns swap the template's width and depth.
                boolean rot90 = rot == Rotation.CLOCKWISE_90 || rot == Rotation.COUNTERCLOCKWISE_90;
                int sw = rot90 ? size.m_123343_() : size.m_123341_();
                int sd = rot90 ? size.m_123341_() : size.m_123343_();
                int nwX, nwZ;
                switch (lot.front()) {
                    // The footprint is flush with the lot's front edge and centred across it. With
                    // cx 10 and sw 7 it spans x 7 to 13.
                    case NORTH -> { nwX = lot.cx() - sw / 2; nwZ = lot.z0(); }
                    case SOUTH -> { nwX = lot.cx() - sw / 2; nwZ = lot.z1() - sd + 1; }
                    case WEST  -> { nwX = lot.x0(); nwZ = lot.cz() - sd / 2; }
                    default    -> { nwX = lot.x1() - sw + 1; nwZ = lot.cz() - sd / 2; }
                }
                // Only the part of the footprint inside this chunk is worked on.
                if (nwX + sw <= startX || nwX >= startX + 16 || nwZ + sd <= startZ || nwZ >= startZ + 16) continue;
                // Town lots sit on the street relief at the lot centre. Village lots sit on the
                // measured ground.
                int lotBaseY = paved ? baseY + plan.relief(lot.cx(), lot.cz()) : villageLotBase(level, lot);
                int fillX0 = Math.max(nwX, startX), fillX1 = Math.min(nwX + sw - 1, startX + 15);
                int fillZ0 = Math.max(nwZ, startZ), fillZ1 = Math.min(nwZ + sd - 1, startZ + 15);
                // Floor the footprint at the lot level and fill the air beneath it.
                for (int fx = fillX0; fx <= fillX1; fx++) {
                    for (int fz = fillZ0; fz <= fillZ1; fz++) {
                        mp.m_122178_(fx, lotBaseY, fz);
                        level.m_7731_(mp, roadMat, 2);
                        if (paved) {
                            fillGap(level, mp, fx, fz, lotBaseY, roadMat);
                        } else {
                            int g = SafeGen.groundY(level, fx, fz);
                            // Only air is filled, down to one block below the ground and at most
                            // FOUNDATION_MAX blocks. With lotBaseY 70 and ground 66 it fills 69 to
                            // 65. With ground 60 it stops at 64.
                            for (int y = lotBaseY - 1; y >= g - 1 && y > lotBaseY - 1 - FOUNDATION_MAX; y--) {
                                mp.m_122178_(fx, y, fz);
                                if (level.m_8055_(mp).m_60795_()) level.m_7731_(mp, roadMat, 2);
                            }
                        }
                    }
                }
                // Town lots: a path from the door across the yard until it
                // meets a street, plaza or any non-yard zone.
                if (paved) {
                    // The path starts one block outside the lot's front edge, on the lot's centre
                    // line, and walks outwards.
                    int px = lot.cx(), pz = lot.cz();
                    switch (lot.front()) {
                        case NORTH -> pz = lot.z0() - 1;
                        case SOUTH -> pz = lot.z1() + 1;
                        case WEST  -> px = lot.x0() - 1;
                        default    -> px = lot.x1() + 1;
                    }
                    int sxp = lot.front().m_122429_(), szp = lot.front().m_122431_();
                    for (int step = 0; step < PATH_MAX; step++) {
                        int tx = px + sxp * step, tz = pz + szp * step;
                        CityPlan.Zone tzone = plan.zoneAt(tx, tz);
                        if (tzone == CityPlan.Zone.STREET || tzone == CityPlan.Zone.PLAZA) break;
                        if (tzone != CityPlan.Zone.YARD) break;
                        // Three blocks wide, only inside this chunk.
                        for (int side = -1; side <= 1; side++) {
                            // The extra width is always taken across the walking direction.
                            int wx = tx + (sxp != 0 ? 0 : side);
                            int wz = tz + (szp != 0 ? 0 : side);
                            if (wx < startX || wx > startX + 15
                                    || wz < startZ || wz > startZ + 15) continue;
                            // Never pave over another lot.
                            if (plan.zoneAt(wx, wz) != CityPlan.Zone.YARD
                                    || plan.lotAt(wx, wz) != null) continue;
                            // Path cells follow the street relief, not the lot floor.
                            int py = baseY + plan.relief(wx, wz);
                            mp.m_122178_(wx, py, wz);
                            level.m_7731_(mp, roadAccent(c.faction()), 2);
                            placed = true;
                        }
                    }
                } else {
                    // Village lots: a floored, cleared apron in front of the door.
                    int fx0 = fillX0, fx1 = fillX1, fz0 = fillZ0, fz1 = fillZ1;
                    switch (lot.front()) {
                        // The apron covers the DOORSTEP_APRON rows just outside the footprint's
                        // front edge. With nwZ 50 facing north, those are rows 48 and 49.
                        case NORTH -> { fz0 = nwZ - DOORSTEP_APRON; fz1 = nwZ - 1; }
                        case SOUTH -> { fz0 = nwZ + sd; fz1 = nwZ + sd + DOORSTEP_APRON - 1; }
                        case WEST  -> { fx0 = nwX - DOORSTEP_APRON; fx1 = nwX - 1; }
                        default    -> { fx0 = nwX + sw; fx1 = nwX + sw + DOORSTEP_APRON - 1; }
                    }
                    fx0 = Math.max(fx0, startX); fx1 = Math.min(fx1, startX + 15);
                    fz0 = Math.max(fz0, startZ); fz1 = Math.min(fz1, startZ + 15);
                    for (int fx = fx0; fx <= fx1; fx++) {
                        for (int fz = fz0; fz <= fz1; fz++) {
                            mp.m_122178_(fx, lotBaseY, fz);
                            level.m_7731_(mp, roadMat, 2);
                            for (int y = lotBaseY + 1; y <= lotBaseY + 5; y++) {
                                mp.m_122178_(fx, y, fz);
                                if (!level.m_8055_(mp).m_60795_()) level.m_7731_(mp, Blocks.f_50016_.m_49966_(), 2);
                            }
                            int g = SafeGen.groundY(level, fx, fz);
                            for (int y = lotBaseY - 1; y >= g - 1 && y > lotBaseY - 1 - FOUNDATION_MAX; y--) {
                                mp.m_122178_(fx, y, fz);
                                if (level.m_8055_(mp).m_60795_()) level.m_7731_(mp, roadMat, 2);
                            }
                        }
                    }
                }
                // Clear the volume the structure will occupy.
                for (int fx = fillX0; fx <= fillX1; fx++) {
                    for (int fz = fillZ0; fz <= fillZ1; fz++) {
                        // Everything up to the template's full height above the floor is cleared,
                        // so no terrain pokes into the placed building.
                        for (int y = lotBaseY + 1; y <= lotBaseY + size.m_123342_(); y++) {
                            mp.m_122178_(fx, y, fz);
                            if (!level.m_8055_(mp).m_60795_()) level.m_7731_(mp, Blocks.f_50016_.m_49966_(), 2);
                        }
                    }
                }
                // Place the structure. The template origin is the corner that
                // ends up at the rotated footprint's NW corner after rotation.
                int placeX, placeZ;
                // These offsets assume the template is rotated about its own origin. Clockwise 90
                // sends the origin to the footprint's north-east corner, counter-clockwise 90 to
                // the south-west and 180 to the south-east. For example, with nwX 100 and sw 9
                // under clockwise 90, placeX is 108. Keep these offsets in step with the pivot
                // passed to the placement call.
                switch (rot) {
                    case CLOCKWISE_90         -> { placeX = nwX + sw - 1; placeZ = nwZ; }
                    case COUNTERCLOCKWISE_90  -> { placeX = nwX;          placeZ = nwZ + sd - 1; }
                    case CLOCKWISE_180        -> { placeX = nwX + sw - 1; placeZ = nwZ + sd - 1; }
                    default                   -> { placeX = nwX;          placeZ = nwZ; }
                }
                StructurePlaceSettings settings = new StructurePlaceSettings()
                        .m_74379_(rot)
                        .m_74377_(net.minecraft.world.level.block.Mirror.NONE)
                        .m_74392_(true)
                        .m_74383_(noArtefacts)
                        .m_74381_(new BoundingBox(startX, level.m_141937_(), startZ,
                                                  startX + 15, level.m_151558_(), startZ + 15));
                // Seeded per lot so every chunk pass places the same result.
                RandomSource rng = new net.minecraft.world.level.levelgen.WorldgenRandom(
                        new net.minecraft.world.level.levelgen.LegacyRandomSource(lot.hash()));
                // The structure starts one block above the floor laid at lotBaseY.
                tmpl.m_230328_(level, new BlockPos(placeX, lotBaseY + 1, placeZ),
                        BlockPos.f_121853_, settings, rng, 2);
                placed = true;
                // Robot factions get repair beds in place of med beds.
                if (c.faction().toFactionId().isRobotFaction()) {
                    for (int fx = fillX0; fx <= fillX1; fx++) {
                        for (int fz = fillZ0; fz <= fillZ1; fz++) {
                            for (int y = lotBaseY + 1; y <= lotBaseY + size.m_123342_(); y++) {
                                mp.m_122178_(fx, y, fz);
                                BlockState st = level.m_8055_(mp);
                                if (st.m_60734_() instanceof MedBedBlock) {
                                    level.m_7731_(mp, com.alvidor.block.KenshiBlocks.REPAIR_BED.get()
                                            .m_49966_()
                                            .m_61124_(RepairBedBlock.f_54117_, st.m_61143_(MedBedBlock.f_54117_))
                                            .m_61124_(RepairBedBlock.PART, st.m_61143_(MedBedBlock.PART)), 2);
                                }
                            }
                        }
                    }
                }
                // Shops stock their chests with trade goods.
                if (lot.shopType() != null) {
                    stockOwnerShop(level, mp, fillX0, fillX1, fillZ0, fillZ1,
                            lotBaseY, lot.shopType(), c.faction().toFactionId(), lot.hash());
                }
                // Any chest still empty gets some household loot.
                stockHouseChests(level, mp, fillX0, fillX1, fillZ0, fillZ1, lotBaseY, lot.hash());

                // One in four residential lots gets a sale sign in front of
                // the lot, on its centre line.
                if (lot.shop() < 0 && lot.building() == null && (lot.hash() & 3L) == 0L) {
                    // The sign sits one block past half the lot's size from the centre, on the
                    // front side. A lot 9 wide facing east puts it at cx + 5.
                    int sgx = lot.cx() + lot.front().m_122429_() * (lot.w() / 2 + 1);
                    int sgz = lot.cz() + lot.front().m_122431_() * (lot.d() / 2 + 1);
                    if (lot.front().m_122429_() == 0) sgx = lot.cx();
                    else sgz = lot.cz();
                    if (sgx >= startX && sgx < startX + 16
                            && sgz >= startZ && sgz < startZ + 16) {
                        mp.m_122178_(sgx, lotBaseY + 1, sgz);
                        if (level.m_8055_(mp).m_60795_()) {
                            level.m_7731_(mp,
                                ((com.alvidor.block.SaleSignBlock)
                                    com.alvidor.block.KenshiBlocks.SALE_SIGN.get())
                                    .m_49966_().m_61124_(
                                        HorizontalDirectionalBlock.f_54117_,
                                        lot.front()), 2);
                        }
                    }
                }
            }
        }
        // True when anything at all was written in this chunk.
        return placed;
    }

    /**
     * Whether {@link #m_142674_} would place a building on this lot: the
     * lot's named building, or else a residential one, must load and fit.
     */
    public static boolean wouldBuild(ServerLevel sl, CityPlan.Lot lot, FactionId faction) {
        // This must follow the same choice as the lot pass: the named building first, then the
        // residential fallback for non-shop lots.
        String id = lot.building();
        if (id == null && lot.shop() < 0) id = residentialFor(sl, lot, faction);
        if (id == null) return false;
        Optional<net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate> t = loadBuilding(sl, id);
        return t.isPresent() && fitRotation(t.get(), lot) != null;
    }

    /**
     * Load a building's structure via {@link BuildingStructures}, mapping the
     * catalog id to the structure name. Checks the catalog's declared size
     * against the loaded structure and warns on a mismatch.
     */
    private static Optional<net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate>
            loadBuilding(ServerLevel sl, String id) {
        String real = BuildingCatalog.resolve(id);
        Optional<net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate> t =
                BuildingStructures.load(sl, real);
        if (t.isPresent()) checkDeclaredSize(real, t.get());
        return t;
    }

    private static void checkDeclaredSize(
            String id, net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate t) {
        BuildingCatalog.Stub st = BuildingCatalog.stub(id);
        if (st == null) return;
        net.minecraft.core.Vec3i size = t.m_163801_();
        if (size.m_123341_() != st.w() || size.m_123343_() != st.l()) {
            warnOnce(id + "#size", "catalog declares " + st.w() + "x" + st.l()
                    + ", structure is " + size.m_123341_() + "x" + size.m_123343_());
        }
    }

    /** Keys already warned about, so each is logged once. */
    private static final Set<String> MISSING_WARNED = ConcurrentHashMap.newKeySet();

    private static void warnOnce(String id, String reason) {
        // The set is concurrent, and its add succeeds only for a new key, so each key is logged at
        // most once even when called from several threads at once.
        if (MISSING_WARNED.add(id)) {
            com.alvidor.AlviDor.LOGGER.warn(
                    "[CityPlan] mandatory building '{}' not placed: {}", id, reason);
        }
    }

    // ── chest stocking ──────────────────────────────────────────────────────

    /** Copies of each faction weapon in a weapon shop's pool. */
    private static final int FACTION_WEAPON_COPIES = 3;

    /** Stock pool for a shop type; Valkyrie shops add two copies of one extra item. */
    private static ItemStack[] stockPool(com.alvidor.city.CityPlan.ShopType shop, FactionId faction) {
        ItemStack[] base = basePool(shop, faction);
        // The extra item and its copy double its odds in the pool.
        if (faction != FactionId.VALKYRIES) return base;
        ItemStack extra = shop == com.alvidor.city.CityPlan.ShopType.ARMOR
                ? new ItemStack(Items.f_42741_)
                : new ItemStack(Items.f_42688_);
        ItemStack[] out = java.util.Arrays.copyOf(base, base.length + 2);
        out[base.length] = extra;
        out[base.length + 1] = extra.m_41777_();
        return out;
    }

    /**
     * Every base item twice (doubling its odds), plus one of each dye.
     */
    private static ItemStack[] withDyes(ItemStack[] base) {
        net.minecraft.world.item.DyeColor[] colors = net.minecraft.world.item.DyeColor.values();
        // The barman list holds 22 base items, giving 60 entries. Each base item has 2 chances in
        // 60 and each dye 1 in 60.
        ItemStack[] out = new ItemStack[base.length * 2 + colors.length];
        for (int i = 0; i < base.length; i++) {
            out[i] = base[i];
            out[base.length + i] = base[i].m_41777_(); // twin
        }
        for (int i = 0; i < colors.length; i++) {
            out[base.length * 2 + i] = new ItemStack(net.minecraft.world.item.DyeItem.m_41082_(colors[i]));
        }
        return out;
    }

    private static ItemStack[] basePool(
            com.alvidor.city.CityPlan.ShopType shop, FactionId faction) {
        return switch (shop) {
            case BUILDING -> buildingPool();
            case BARMAN -> withDyes(new ItemStack[] {
                new ItemStack(Items.f_42406_), new ItemStack(Items.f_42580_),
                new ItemStack(Items.f_42582_), new ItemStack(Items.f_42486_),
                new ItemStack(Items.f_42659_), new ItemStack(Items.f_42674_),
                new ItemStack(Items.f_42619_), new ItemStack(Items.f_42687_),
                new ItemStack(Items.f_42572_), new ItemStack(Items.f_42400_),
                new ItemStack(Items.f_42780_), new ItemStack(Items.f_42787_),
                new ItemStack(com.alvidor.item.KenshiItems.BASIC_FIRST_AID_KIT.get()),
                new ItemStack(com.alvidor.item.KenshiItems.ADVANCED_FIRST_AID_KIT.get()),
                new ItemStack(com.alvidor.item.KenshiItems.REPAIR_KIT.get()),
                new ItemStack(Items.f_42404_), new ItemStack(Items.f_42405_),
                new ItemStack(Items.f_42620_), new ItemStack(Items.f_42733_),
                new ItemStack(Items.f_42499_), new ItemStack(Items.f_42387_),
                new ItemStack(com.alvidor.item.KenshiItems.CITY_BEACON.get())});
            // Weapon shops also carry the faction's own weapons.
            case WEAPONS -> withFactionWeapons(faction, new ItemStack[] {
                new ItemStack(Items.f_42386_), new ItemStack(Items.f_42428_),
                new ItemStack(Items.f_42411_), new ItemStack(Items.f_42717_),
                new ItemStack(Items.f_42412_), new ItemStack(Items.f_42740_),
                new ItemStack(com.alvidor.item.KenshiItems.KENSHI_LOCKPICK.get()),
                new ItemStack(com.alvidor.item.KenshiItems.PROSTHETIC_ARM.get()),
                new ItemStack(com.alvidor.item.KenshiItems.PROSTHETIC_LEG.get()),
                new ItemStack(Items.f_42146_), new ItemStack(Items.f_42100_),
                com.alvidor.city.TradePricing.enchantedBook(net.minecraft.world.item.enchantment.Enchantments.f_44977_, 5),
                com.alvidor.city.TradePricing.enchantedBook(net.minecraft.world.item.enchantment.Enchantments.f_44965_, 4),
                com.alvidor.city.TradePricing.enchantedBook(net.minecraft.world.item.enchantment.Enchantments.f_44962_, 1),
                com.alvidor.city.TradePricing.enchantedBook(net.minecraft.world.item.enchantment.Enchantments.f_44980_, 2),
                com.alvidor.city.TradePricing.enchantedBook(net.minecraft.world.item.enchantment.Enchantments.f_44981_, 2),
                com.alvidor.city.TradePricing.enchantedBook(net.minecraft.world.item.enchantment.Enchantments.f_44982_, 3),
                com.alvidor.city.TradePricing.enchantedBook(net.minecraft.world.item.enchantment.Enchantments.f_44986_, 3)});
            case ARMOR -> new ItemStack[] {
                new ItemStack(Items.f_42407_), new ItemStack(Items.f_42408_),
                new ItemStack(Items.f_42462_), new ItemStack(Items.f_42463_),
                new ItemStack(Items.f_42464_), new ItemStack(Items.f_42465_),
                new ItemStack(Items.f_42466_), new ItemStack(Items.f_42467_),
                new ItemStack(Items.f_42468_), new ItemStack(Items.f_42469_),
                new ItemStack(Items.f_42470_), new ItemStack(Items.f_42471_),
                new ItemStack(com.alvidor.item.KenshiItems.STANDARD_FIRST_AID_KIT.get()),
                new ItemStack(com.alvidor.item.KenshiItems.SPLINT_KIT.get())};
            case MIXED -> new ItemStack[] {
                new ItemStack(Items.f_42406_), new ItemStack(Items.f_42412_),
                new ItemStack(Items.f_42647_),
                new ItemStack(Items.f_42407_),
                new ItemStack(Items.f_42000_), new ItemStack(Items.f_42383_),
                new ItemStack(Items.f_42416_), new ItemStack(Items.f_42413_),
                new ItemStack(Items.f_42454_),
                new ItemStack(Items.f_42401_),
                new ItemStack(com.alvidor.item.KenshiItems.BASIC_FIRST_AID_KIT.get()),
                new ItemStack(com.alvidor.item.KenshiItems.STANDARD_FIRST_AID_KIT.get()),
                new ItemStack(com.alvidor.item.KenshiItems.SPLINT_KIT.get())};
        };
    }

    /** Cached stock pool of BUILDING shops, built on first use. */
    private static ItemStack[] buildingPool;

    /** Cached loot for house chests, built on first use. */
    private static ItemStack[] houseLoot;

    /**
     * Stocks every empty chest in the lot's footprint for its shop; trader
     * chests from the structure are first replaced by plain chests.
     */
    private static void stockOwnerShop(
            WorldGenLevel level, BlockPos.MutableBlockPos mp,
            int x0, int x1, int z0, int z1, int baseY,
            com.alvidor.city.CityPlan.ShopType shop, FactionId faction, long hash) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // Only chests up to ten blocks above the floor are found.
                for (int y = baseY; y <= baseY + 10; y++) {
                    mp.m_122178_(x, y, z);
                    // Trader chests are swapped for plain chests before the check below, so they
                    // are stocked too.
                    if (level.m_7702_(mp) instanceof TraderChestBlockEntity) {
                        level.m_7731_(mp, Blocks.f_50087_.m_49966_(), 3);
                    }
                    if (!(level.m_7702_(mp) instanceof ChestBlockEntity be)) continue;
                    boolean empty = true;
                    for (int i = 0; i < be.m_6643_() && empty; i++) {
                        if (!be.m_8020_(i).m_41619_()) empty = false;
                    }
                    if (empty) {
                        // This seed has no y term, so chests stacked at one x and z get identical
                        // stock.
                        stockChest(be, shop, faction, hash ^ ((long) x << 20) ^ z, true, true);
                    }
                }
            }
        }
    }

    private static ItemStack[] houseLoot() {
        if (houseLoot == null) {
            houseLoot = new ItemStack[] {
                new ItemStack(Items.f_42406_),
                new ItemStack(Items.f_42000_),
                new ItemStack(Items.f_42401_),
                new ItemStack(Items.f_42500_),
                // Kat twice, so coin turns up more often.
                new ItemStack(com.alvidor.item.KenshiItems.KAT.get()),
                new ItemStack(com.alvidor.item.KenshiItems.KAT.get()),
                new ItemStack(com.alvidor.item.KenshiItems.BASIC_FIRST_AID_KIT.get())};
        }
        return houseLoot;
    }

    /** Puts 2–4 stacks of house loot into every empty chest in the footprint. */
    private static void stockHouseChests(
            WorldGenLevel level, BlockPos.MutableBlockPos mp,
            int x0, int x1, int z0, int z1, int baseY, long hash) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = baseY; y <= baseY + 10; y++) {
                    mp.m_122178_(x, y, z);
                    if (!(level.m_7702_(mp) instanceof ChestBlockEntity be)) continue;
                    boolean empty = true;
                    for (int i = 0; i < be.m_6643_() && empty; i++) {
                        if (!be.m_8020_(i).m_41619_()) empty = false;
                    }
                    if (!empty) continue;   // already stocked, e.g. as a shop chest
                    // The seed mixes in x, y and z, so chests stacked in one column get different
                    // loot.
                    long h = hash ^ ((long) x << 20) ^ ((long) y << 40) ^ z;
                    // This gives 2, 3 or 4 picks per chest.
                    int n = 2 + Math.floorMod(h, 3);
                    for (int k = 0; k < n; k++) {
                        h = mix(h);
                        ItemStack[] loot = houseLoot();
                        ItemStack pick = loot[Math.floorMod(h, loot.length)].m_41777_();
                        // At most an eighth of a stack.
                        pick.m_41764_(1 + Math.floorMod(h >>> 8, Math.max(1, pick.m_41741_() / 8)));
                        // The slot is picked by hash, so two picks can land in the same slot. The
                        // later one replaces the earlier, which can leave fewer than n stacks.
                        be.m_6836_(Math.floorMod(h >>> 16, be.m_6643_()), pick);
                    }
                    be.m_6596_();
                }
            }
        }
    }

    /**
     * These items are kept only one time in six and always come as a single item.
     */
    private static boolean isFixture(ItemStack st) {
        net.minecraft.world.item.Item it = st.m_41720_();
        return it == Items.f_42100_ || it == Items.f_42146_
                || it == com.alvidor.item.KenshiItems.CITY_BEACON.get()
                || it == com.alvidor.block.KenshiBlocks.ORE_DRILL.get().m_5456_()
                || it == com.alvidor.block.KenshiBlocks.QUARRY.get().m_5456_();
    }

    /** Stocks a chest for a shop type with no faction, overwriting its slots. */
    public static void stockChest(Container be, com.alvidor.city.CityPlan.ShopType shop, long hash) {
        stockChest(be, shop, FactionId.NONE, hash, true, true);
    }

    /** {@code overwrite=false} only fills empty slots; {@code seedPurse}
     *  allows a stack of Kat in slot 12. */
    public static void stockChest(Container be, com.alvidor.city.CityPlan.ShopType shop,
                                  long hash, boolean overwrite, boolean seedPurse) {
        stockChest(be, shop, FactionId.NONE, hash, overwrite, seedPurse);
    }

    /** Faction overload: weapon shops also stock the faction's own weapons
     *  ({@link #withFactionWeapons}). */
    public static void stockChest(Container be, com.alvidor.city.CityPlan.ShopType shop,
                                  FactionId faction, long hash, boolean overwrite, boolean seedPurse) {
        ItemStack[] pool = stockPool(shop, faction);
        long h = hash;
        // Up to ten slots, each a hash-picked item at up to a quarter stack.
        // Fixtures are usually rerolled and come singly; the guard bounds
        // the rerolls.
        for (int slot = 0, guard = 0; slot < 10 && guard < 64; slot++, guard++) {
            // The hash advances before the empty-slot check. When overwrite is false, skipped
            // slots still consume a hash and count towards the ten.
            h = mix(h);
            ItemStack pick = pool[(int) Math.floorMod(h, pool.length)].m_41777_();
            // When overwrite is false, occupied slots are left alone.
            if (!overwrite && !be.m_8020_(slot).m_41619_()) continue;
            if (isFixture(pick)) {
                // A fixture is kept only one time in six. Otherwise the slot is retried with the
                // next hash. Once the guard reaches 64 iterations the loop stops, even if fewer
                // than ten slots are filled.
                if (Math.floorMod(h >>> 24, 6) != 0) { slot--; continue; }
                pick.m_41764_(1);
            } else {
                int cap = Math.max(1, pick.m_41741_() / 4);
                // Counts run from 1 to a quarter of the max stack. A 64-stack item gives 1 to 16,
                // a 16-stack gives 1 to 4, and unstackable items always give 1.
                pick.m_41764_(1 + (int) Math.floorMod(h >>> 8, cap));
            }
            be.m_6836_(slot, pick);
        }
        // One chest in four also gets a stack of Kat in slot 12.
        h = mix(h);
        if (seedPurse && Math.floorMod(h, 4) == 0) {
            // This needs a container with at least 13 slots. The stack holds 12 to 28 Kat.
            be.m_6836_(12, new ItemStack(com.alvidor.item.KenshiItems.KAT.get(),
                    12 + (int) Math.floorMod(h >>> 16, 17)));
        }
        be.m_6596_();
    }

    /** Surface paving block for a world-faction city's streets and plazas.
     *  Curbs / accents / paths come from {@link #roadAccent} / {@link #roadPath}. */
    public static BlockState roadBlock(WorldFaction f) {
        return switch (f) {
            case UNITED_CITIES -> Blocks.f_50062_.m_49966_();
            case SHEK_KINGDOM  -> Blocks.f_50652_.m_49966_();
            case TECH_HUNTERS  -> Blocks.f_50470_.m_49966_();
            case ANTI_SLAVERS  -> Blocks.f_220864_.m_49966_();
            case SKELETONS     -> Blocks.f_49994_.m_49966_();
            case CAT_LON       -> Blocks.f_49994_.m_49966_();
            default            -> Blocks.f_49994_.m_49966_();
        };
    }

    /** Curb / kerb blocks framing the surface paving. */
    public static BlockState roadAccent(WorldFaction f) {
        return switch (f) {
            case UNITED_CITIES -> Blocks.f_50471_.m_49966_();
            case SHEK_KINGDOM  -> Blocks.f_50069_.m_49966_();
            case TECH_HUNTERS  -> Blocks.f_50222_.m_49966_();
            case ANTI_SLAVERS  -> Blocks.f_220843_.m_49966_();
            case SKELETONS     -> Blocks.f_50734_.m_49966_();
            case CAT_LON       -> Blocks.f_50734_.m_49966_();
            default            -> Blocks.f_50069_.m_49966_();
        };
    }

    /** Path block for a world-faction city. */
    public static BlockState roadPath(WorldFaction f) {
        return switch (f) {
            case UNITED_CITIES -> Blocks.f_50064_.m_49966_();
            case SHEK_KINGDOM  -> Blocks.f_50079_.m_49966_();
            case TECH_HUNTERS  -> Blocks.f_50387_.m_49966_();
            case ANTI_SLAVERS  -> Blocks.f_152481_.m_49966_();
            case SKELETONS     -> Blocks.f_50737_.m_49966_();
            case CAT_LON       -> Blocks.f_50737_.m_49966_();
            default            -> Blocks.f_50652_.m_49966_();
        };
    }

    // ── structure orientation ───────────────────────────────────────

    private static long mix(long z) {
        // Each xor-shift step and each multiply by an odd constant can be undone, so distinct
        // inputs always give distinct outputs.
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        return z ^ (z >>> 31);
    }

    /** Rotation facing the structure's front to the lot's front if it fits,
     *  else the first rotation that fits, else {@code null}. */
    @Nullable
    private static Rotation fitRotation(
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate t, CityPlan.Lot lot) {
        // The first choice is the rotation that faces the structure's front to the lot's front.
        // After that, the first rotation in declaration order that fits is used.
        Rotation front = orientFor(t, lot.front());
        if (fitsLot(t, lot, front)) return front;
        for (Rotation r : Rotation.values()) {
            if (fitsLot(t, lot, r)) return r;
        }
        return null;   // no orientation fits the reserved pad
    }

    /** Floor level of a village lot: the median of five ground probes, one
     *  block down. */
    private static int villageLotBase(WorldGenLevel level, CityPlan.Lot lot) {
        // Corner probes sit two blocks inside the lot's edges.
        int inset = 2;
        int[] probes = {
                SafeGen.groundY(level, lot.cx(), lot.cz()),
                SafeGen.groundY(level, lot.x0() + inset, lot.z0() + inset),
                SafeGen.groundY(level, lot.x1() - inset, lot.z0() + inset),
                SafeGen.groundY(level, lot.x0() + inset, lot.z1() - inset),
                SafeGen.groundY(level, lot.x1() - inset, lot.z1() - inset)};
        Arrays.sort(probes);
        // After sorting, index 2 is the median of the five probes, so one or two outlying probes
        // cannot set the floor. The minus one sinks the floor a block into the ground.
        return probes[2] - 1;
    }

    private static boolean isYard(CityPlan plan, int x, int z) {
        return plan.zoneAt(x, z) == CityPlan.Zone.YARD;
    }

    /** Fills up to three air blocks below a floor block and clears up to two
     *  non-solid blocks above it. */
    private static void fillGap(WorldGenLevel level, BlockPos.MutableBlockPos mp, int x, int z, int y,
                                BlockState fill) {
        for (int i = 1; i <= 3; i++) {
            mp.m_122178_(x, y - i, z);
            if (level.m_8055_(mp).m_280296_()) break;
            level.m_7731_(mp, fill, 2);
        }
        for (int i = 1; i <= 2; i++) {
            mp.m_122178_(x, y + i, z);
            BlockState st = level.m_8055_(mp);
            if (st.m_60795_() || !st.m_280296_()) break;
            level.m_7731_(mp, Blocks.f_50016_.m_49966_(), 2);
        }
    }

    private static Rotation orientFor(
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate t,
            Direction lotFront) {
        // Turn the structure's native front towards the lot's front.
        Direction nativeFront = BuildingStructures.nativeFront(t);
        for (Rotation r : Rotation.values()) {
            // If no rotation maps the native front onto the lot front, NONE is used.
            if (r.m_55954_(nativeFront) == lotFront) return r;
        }
        return Rotation.NONE;
    }

    /**
     * Does this (maybe rotated) structure fit the lot's width and depth?
     */
    private static boolean fitsLot(
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate t,
            CityPlan.Lot lot, Rotation rot) {
        boolean r90 = rot == Rotation.CLOCKWISE_90 || rot == Rotation.COUNTERCLOCKWISE_90;
        net.minecraft.core.Vec3i size = t.m_163801_();
        int sw = r90 ? size.m_123343_() : size.m_123341_();
        int sd = r90 ? size.m_123341_() : size.m_123343_();
        // A structure exactly the lot's size still fits.
        return sw <= lot.w() && sd <= lot.d();
    }

    private static String residentialFor(ServerLevel sl, CityPlan.Lot lot,
                                          FactionId faction) {
        // Pick the largest residential structure that fits this lot.
        String best = null;
        int bestArea = -1;
        for (String id : BuildingCatalog.residentialPool(faction)) {
            Optional<net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate> t =
                    BuildingStructures.load(sl, id);
            if (t.isEmpty()) continue;
            if (fitRotation(t.get(), lot) == null) continue;
            var sz = t.get().m_163801_();
            int area = sz.m_123341_() * sz.m_123343_();
            // The strict comparison means ties keep the earlier id in pool order. The result is
            // null when no candidate loads and fits.
            if (area > bestArea) { bestArea = area; best = id; }
        }
        return best;
    }

    // ── shop content ────────────────────────────────────────────────

    private static ItemStack[] withFactionWeapons(FactionId faction, ItemStack[] rest) {
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        // Faction weapons come first, three copies each. Ids without a registered item are
        // skipped.
        for (String id : FactionWeapons.shopSelection(faction)) {
            RegistryObject<KenshiSwordItem> reg = KenshiItems.KENSHI_WEAPONS.get(id);
            if (reg == null) continue;
            for (int i = 0; i < FACTION_WEAPON_COPIES; i++) {
                out.add(new ItemStack(reg.get()));
            }
        }
        out.addAll(java.util.Arrays.asList(rest));
        return out.toArray(new ItemStack[0]);
    }

    /**
     * BUILDING shop stock: building materials, doors, tools and machines,
     * plus every building and decor block. Assembled once.
     */
    private static ItemStack[] buildingPool() {
        // The pool is built on the first call and reused afterwards, so blocks registered later
        // are not included.
        if (buildingPool != null) return buildingPool;
        java.util.List<ItemStack> pool = new java.util.ArrayList<>();
        for (net.minecraft.world.item.Item it : new net.minecraft.world.item.Item[] {
                Items.f_42647_, Items.f_41905_, Items.f_41856_,
                Items.f_41904_, Items.f_41963_, Items.f_42000_,
                com.alvidor.item.KenshiItems.KENSHI_DOOR.get(),
                com.alvidor.item.KenshiItems.KENSHI_BARN_DOOR.get(),
                com.alvidor.item.KenshiItems.KENSHI_DOOR_3X2.get(),
                com.alvidor.item.KenshiItems.KENSHI_DOOR_3X3.get(),
                com.alvidor.item.KenshiItems.KENSHI_DOOR_4X2.get(),
                com.alvidor.item.KenshiItems.KENSHI_DOOR_4X3.get(),
                com.alvidor.item.KenshiItems.KENSHI_WRENCH.get(),
                com.alvidor.item.KenshiItems.KENSHI_KEY.get(),
                com.alvidor.item.KenshiItems.DUSTWOOD_PLANKS.get(),
                com.alvidor.item.KenshiItems.IRONWOOD_PLANKS.get(),
                com.alvidor.item.KenshiItems.ASHWOOD_PLANKS.get(),
                com.alvidor.item.KenshiItems.COPPERWOOD_PLANKS.get(),
                com.alvidor.item.KenshiItems.DUSTWOOD_LOG.get(),
                com.alvidor.item.KenshiItems.BLACK_SAND.get(),
                com.alvidor.item.KenshiItems.WHITE_SAND.get(),
                com.alvidor.item.KenshiItems.RED_SAND.get(),
                Items.f_42570_,
                com.alvidor.item.KenshiItems.MED_BED.get(),
                com.alvidor.block.KenshiBlocks.REPAIR_BED.get().m_5456_(),
                Items.f_42416_, Items.f_151052_,
                Items.f_42417_, Items.f_42401_, Items.f_41870_,
                com.alvidor.item.KenshiItems.CITY_BEACON.get(),
                com.alvidor.block.KenshiBlocks.ORE_DRILL.get().m_5456_(),
                com.alvidor.block.KenshiBlocks.QUARRY.get().m_5456_()}) {
            pool.add(new ItemStack(it));
        }
        for (net.minecraftforge.registries.RegistryObject<net.minecraft.world.level.block.Block> ro :
                com.alvidor.block.building.KenshiBuildingBlocks.BLOCKS.values()) {
            pool.add(new ItemStack(ro.get()));
        }
        for (net.minecraftforge.registries.RegistryObject<net.minecraft.world.level.block.Block> ro :
                com.alvidor.block.building.KenshiBuildingVariants.DECOR.values()) {
            pool.add(new ItemStack(ro.get()));
        }
        buildingPool = pool.toArray(new ItemStack[0]);
        return buildingPool;
    }

}
