/*
 * Builds the walled cities of the continent generator one chunk at a time. Each call rebuilds the
 * plan of every city near the chunk, then makes two passes. The first pass handles each of the 256
 * columns by its zone. The second walks the lots, levels a pad, places the rotated template
 * clipped to the chunk, and stocks the chests it finds. The same shop-stock pools back the public
 * stocking and top-up helpers, which can run on their own. Stock is deterministic from the lot
 * hash through a SplitMix64 chain. The building-pool cache, the house-loot cache and the warn-once
 * set are static and shared by all calls.
 */
package com.alvidor.worldgen.feature;

import com.google.common.collect.ImmutableList;
import com.alvidor.AlviDor;
import com.alvidor.animal.AnimalCrateItem;
import com.alvidor.animal.HorseBreed;
import com.alvidor.animal.HorseCrateItem;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.MedBedBlock;
import com.alvidor.block.RepairBedBlock;
import com.alvidor.block.building.KenshiBuildingBlocks;
import com.alvidor.block.building.KenshiBuildingVariants;
import com.alvidor.block.power.PowerType;
import com.alvidor.city.TradePricing;
import com.alvidor.entity.ai.flight.FactionWings;
import com.alvidor.factions.FactionCrossbows;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionOutfit;
import com.alvidor.factions.FactionWeapons;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.item.armor.KenshiArmors;
import com.alvidor.item.crossbow.BoltKind;
import com.alvidor.production.KCrop;
import com.alvidor.production.KFood;
import com.alvidor.production.KMaterial;
import com.alvidor.production.PropBlock;
import com.alvidor.production.StationBlock;
import com.alvidor.production.StationType;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.BuildingCatalog;
import com.alvidor.worldgen.city.BuildingStructures;
import com.alvidor.worldgen.city.CityLook;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntBinaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.HorseArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Lays out the cities planned by {@link CityPlan} chunk by chunk: streets, plazas and gates get
 * the faction's road material, yards get a ground skin, gate approaches get a ramp with a talus,
 * and every lot overlapping the chunk gets its building template, clipped to the chunk. Shop and
 * house chests inside the placed buildings are stocked afterwards.
 */
public final class CityBuildingsFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Hands the codec straight to Feature; the feature never reads its configuration.
     */
    public CityBuildingsFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /** Width of the earth slope beside a gate approach. */
    private static final int TALUS_W = 24;
    /**
     * Floor for gate ramps: a ramp never aims at or below this height, and talus is only raised
     * above it.
     */
    private static final int SEA = 63;
    /** How deep an unpaved pad is back-filled below its floor. */
    private static final int FOUNDATION_MAX = 6;
    /** How far the porch strip in front of a paved lot may run. */
    private static final int PATH_MAX = 10;
    /** Depth of the flat apron in front of an unpaved lot's door side. */
    private static final int DOORSTEP_APRON = 2;
    /** Height difference beyond the allowed slope at which a gate approach is laid as stairs. */
    private static final int STAIR_TOLERANCE = 2;

    /**
     * Returns true as soon as any block is written for any city; with no nearby city, or outside
     * the continent generator, it returns false and writes nothing.
     */
    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Cities exist only with the continent generator and an active biome source; both are
        // checked before any write.
        if (!KenshiBiomeComputer.isContinents()) return false;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return false;
        WorldGenLevel level = ctx.m_159774_();
        long seed = level.m_7328_();
        // Built from the biome source's seed offset and island scale, so raw terrain heights can
        // be read for gate ramps and village floors.
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());

        // Snaps to the chunk's north-west corner; the arithmetic shift floors negatives, so x = -5
        // gives (-5 >> 4) << 4 = -16.
        int startX = (ctx.m_159777_().m_123341_() >> 4) << 4;
        int startZ = (ctx.m_159777_().m_123343_() >> 4) << 4;
        // Cities are looked up around the chunk centre, eight blocks in from the corner.
        List<CitySites.City> cities = CitySites.nearby(seed, startX + 8, startZ + 8, tdf);
        if (cities.isEmpty()) return false;

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        // Every template placement is clipped to this full-height box, so a building spanning
        // several chunks is written piecewise, each chunk writing only its own columns.
        BoundingBox chunkBox = new BoundingBox(startX, level.m_141937_(), startZ,
                startX + 15, level.m_151558_(), startZ + 15);
        // Template blocks that are never copied into the world.
        BlockIgnoreProcessor noArtefacts = new BlockIgnoreProcessor(
                ImmutableList.of(
                        Blocks.f_50016_, Blocks.f_50627_, Blocks.f_50678_,
                        Blocks.f_50454_, Blocks.f_50677_));

        for (CitySites.City c : cities) {
            // The plan is rebuilt from the city and world seed alone, so the chunks a building
            // straddles lay out the same lots and their pieces line up.
            CityPlan plan = CityPlan.of(c, seed);
            int baseY = c.flatY();

            BlockState roadMat = roadBlock(c.faction());
            // True means paved streets laid at the city floor plus relief; false means paths
            // skinned onto the existing ground.
            boolean paved = CityLook.townLayout(c);

            for (int dx = 0; dx < 16; dx++) {
                int bx = startX + dx;
                // The label lets gate handling jump straight to the next column from inside the
                // loop over gates.
                l1: for (int dz = 0; dz < 16; dz++) {
                    int bz = startZ + dz;
                    CityPlan.Zone z = plan.zoneAt(bx, bz);
                    // Runs for every zone inside the plan before any zone-specific work, from
                    // eight below the floor to sixteen above it.
                    if (z != CityPlan.Zone.OUT) {
                        // Inside the plan, water around the settlement floor is filled with stone.
                        for (int y = baseY - 8; y <= baseY + 16; y++) {
                            mp.m_122178_(bx, y, bz);
                            if (level.m_6425_(mp).m_205070_(FluidTags.f_13131_))
                                level.m_7731_(mp, Blocks.f_50069_.m_49966_(), 2);
                        }
                    }
                    if (z == CityPlan.Zone.STREET || z == CityPlan.Zone.PLAZA || z == CityPlan.Zone.GATE) {
                        if (!paved) {
                            // Unpaved settlements get a path skin, only where the ground is solid
                            // and not under water.
                            int gy = SafeGen.groundY(level, bx, bz) - 1;
                            mp.m_122178_(bx, gy, bz);
                            BlockState top = level.m_8055_(mp);
                            if (top.m_280296_() && top.m_60819_().m_76178_()) {
                                level.m_7731_(mp, roadPath(c.faction()), 2);
                                placed = true;
                            }
                            // Unpaved street cells get none of the lamp, kerb, prop or gate
                            // handling below.
                            continue;
                        }
                        // The street follows the settlement floor plus the plan's relief.
                        int gy = baseY + plan.relief(bx, bz);
                        mp.m_122178_(bx, gy, bz);
                        // A lamp on every 16-block grid crossing outside alleys; a kerb course
                        // where the street borders a yard.
                        boolean floorLamp = Math.floorMod(bx, 16) == 0
                                && Math.floorMod(bz, 16) == 0
                                && !plan.inAlley(bx, bz);
                        // A lamp cell is never a kerb, so at a crossing beside a yard the lamp
                        // wins.
                        boolean kerb = !floorLamp
                                && (isYard(plan, bx + 1, bz) || isYard(plan, bx - 1, bz)
                                || isYard(plan, bx, bz + 1) || isYard(plan, bx, bz - 1));
                        level.m_7731_(mp,
                                floorLamp ? CityWallFeature.wallGlow(c.faction())
                                        : (kerb ? roadAccent(c.faction()) : roadMat), 2);
                        // Called after the street block is set so the street rests on up to three
                        // filled blocks and has up to two solid blocks cleared above it.
                        fillGap(level, mp, bx, bz, gy, roadMat);
                        // A prop goes one above the street, only into air, turned away from the
                        // yard it borders.
                        PropBlock.Type prop = streetPropAt(plan, c, bx, bz);
                        if (prop != null) {
                            mp.m_122178_(bx, gy + 1, bz);
                            if (level.m_8055_(mp).m_60795_())
                                level.m_7731_(mp, KenshiBlocks.PROPS.get(prop).get()
                                        .m_49966_().m_61124_(PropBlock.FACING, streetSide(plan, bx, bz)), 2);
                        }
                        placed = true;
                        continue;
                    }
                    // Cells that are no street, plaza, gate or yard (including cells outside the
                    // plan) may become a gate ramp or talus; the first gate that claims a cell
                    // ends the work on it.
                    if (z != CityPlan.Zone.YARD) {
                        // Gate approaches: a ramp running out from each gate towards the terrain,
                        // with a talus sloping down beside it outside the plan.
                        for (CityPlan.Gate g : plan.gates) {
                            int sx = g.dir().m_122429_();
                            int sz = g.dir().m_122431_();
                            // Projects the cell onto the gate's frame: a gate at (100, 50) facing
                            // east (sx 1, sz 0) and the cell (105, 52) give along = 5 and perp =
                            // 5·0 − 2·1 = −2.
                            int along = (bx - g.x()) * sx + (bz - g.z()) * sz;
                            int perp = (bx - g.x()) * sz - (bz - g.z()) * sx;
                            // Only cells 1 to 104 blocks ahead of the gate are considered; cells
                            // behind or beside it are skipped.
                            if (along <= 0 || along > 104) continue;
                            // Length of the approach from the gate to its approach point; cells
                            // more than two past that end are skipped.
                            int gateLen = (g.approachX() - g.x()) * sx + (g.approachZ() - g.z()) * sz;
                            if (along > gateLen + 2) continue;
                            // The ramp widens as it leaves the gate: along 1 or 2 gives half-width
                            // 4, along 3 gives 5, along 5 onward caps at 7.
                            int apronHalf = Math.min(7, 4 + Math.max(0, along - 2));
                            int aperp = Math.abs(perp);
                            // Cells farther from the centre line than the apron plus TALUS_W are
                            // out of this gate's reach.
                            if (aperp > apronHalf + TALUS_W) continue;
                            int cgx = g.x() + sx * along;
                            int cgz = g.z() + sz * along;
                            // Ground height under the ramp's centre line at this distance, taken
                            // from the raw terrain surface through the plan.
                            int ctrTerr = plan.cityGroundY(cgx, cgz, tdf.surfaceHeightAt(cgx, cgz));
                            // Target rise relative to the city floor, held at least SEA + 1:
                            // centre ground 80 and floor 70 give max(79, 64) − 70 = 9.
                            int diffT = Math.max(ctrTerr - 1, SEA + 1) - baseY;
                            int eff = Math.max(0, along - 4);
                            boolean sloping = Math.abs(diffT) > eff + STAIR_TOLERANCE;
                            // The first four cells stay flat, then the ramp may change by one
                            // block per cell: along 8 gives eff 4, so diffT 9 is clamped to a rise
                            // of 4, and sloping is true because 9 > 4 + 2.
                            int profY = baseY + Math.max(-eff, Math.min(eff, diffT));
                            // Top of the existing column, one below the ocean-floor worldgen
                            // heightmap.
                            int colTop = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, bx, bz) - 1;
                            if (aperp <= apronHalf) {
                                // Stairs lie only on a sloping ramp and never on its outermost row
                                // on each side; they face the gate direction when the ground ahead
                                // is higher than the floor and the opposite way when it is lower.
                                boolean stair = sloping && aperp <= apronHalf - 1;
                                mp.m_122178_(bx, profY, bz);
                                level.m_7731_(mp, stair
                                        ? CityWallFeature.wallStair(c.faction()).m_61124_(StairBlock.f_56841_,
                                                diffT < 0 ? g.dir().m_122424_() : g.dir())
                                        : roadMat, 2);
                                // A rising ramp is backed only two blocks deep; otherwise fill
                                // runs down to the column top. Either way the world minimum is the
                                // limit and the first solid block ends it.
                                int fillLo = Math.max(level.m_141937_(),
                                        sloping && diffT > 0 ? profY - 3 : colTop);
                                for (int y = profY - 1; y > fillLo; y--) {
                                    mp.m_122178_(bx, y, bz);
                                    if (level.m_8055_(mp).m_280296_()) break;
                                    // The two blocks directly under the ramp get the faction wall
                                    // block, anything deeper gets stone.
                                    level.m_7731_(mp, y >= profY - 2 ? CityWallFeature.wallBlock(c.faction())
                                            : Blocks.f_50069_.m_49966_(), 2);
                                }
                                // Five blocks of headroom are cleared above the ramp, except where
                                // the ramp crosses the wall or a tower, which must stay standing.
                                CityPlan.Zone az = plan.zoneAt(bx, bz);
                                if (az != CityPlan.Zone.WALL && az != CityPlan.Zone.TOWER) {
                                    for (int y = profY + 1; y <= profY + 5; y++) {
                                        mp.m_122178_(bx, y, bz);
                                        if (!level.m_8055_(mp).m_60795_())
                                            level.m_7731_(mp, Blocks.f_50016_.m_49966_(), 2);
                                    }
                                }
                                placed = true;
                                continue l1;
                            }
                            // Inside the plan only the apron is built; the talus is laid just
                            // outside it, and otherwise the next gate is tried.
                            if (z != CityPlan.Zone.OUT) continue;
                            // The talus drops one block per block beyond the apron edge: three
                            // blocks out from the apron it tops at profY − 3.
                            int top = profY - (aperp - apronHalf);
                            if (top > SEA && top > colTop) {
                                // Fills only non-solid blocks, from just above the column top up
                                // to the talus line, and only when that line is above both the sea
                                // and the column.
                                for (int y = colTop + 1; y <= top; y++) {
                                    mp.m_122178_(bx, y, bz);
                                    if (!level.m_8055_(mp).m_280296_())
                                        level.m_7731_(mp, Blocks.f_50069_.m_49966_(), 2);
                                }
                                placed = true;
                                continue l1;
                            }
                        }
                        // A non-yard cell that no gate claims is left untouched.
                        continue;
                    }
                    // Unpaved settlements leave yard ground as it is.
                    if (paved) {
                        // Yard ground: trodden earth next to lots, elsewhere the biome's own top block.
                        int gy = baseY + plan.relief(bx, bz);
                        // A yard cell counts as trodden when a lot lies two blocks away along
                        // either axis.
                        boolean trodden = plan.lotAt(bx + 2, bz) != null
                                || plan.lotAt(bx - 2, bz) != null
                                || plan.lotAt(bx, bz + 2) != null
                                || plan.lotAt(bx, bz - 2) != null;
                        BlockState biomeTop = KenshiSurfaceFeature
                                .mapColumnBlock(bx, gy, bz);
                        // The surface mapping may yield null for a column, and then the fallback
                        // block is used.
                        BlockState floorMat = trodden ? Blocks.f_152481_.m_49966_()
                                : (biomeTop != null ? biomeTop : Blocks.f_49994_.m_49966_());
                        mp.m_122178_(bx, gy, bz);
                        level.m_7731_(mp, floorMat, 2);
                        fillGap(level, mp, bx, bz, gy, floorMat);
                        placed = true;
                    }
                }
            }

            // Second pass, after all columns: lot pads, porches and buildings are written over
            // whatever the zone pass laid.
            for (CityPlan.Lot lot : plan.lots) {
                // A coarse test against the chunk widened by the porch reach on each side. The
                // exact footprint test follows once the placement is known.
                if (lot.x1() < startX - PATH_MAX || lot.x0() > startX + 15 + PATH_MAX
                        || lot.z1() < startZ - PATH_MAX || lot.z0() > startZ + 15 + PATH_MAX) continue;
                // Templates are loaded through the server level behind the generation view.
                ServerLevel sl = level.m_6018_();
                // Work yards are built entirely by CityWorkyards; their floor is the village base
                // when unpaved or outside the walls, otherwise the town floor plus relief at the
                // lot centre.
                if (CityWorkyards.is(lot.building())) {
                    boolean outside = plan.isOutsideWalls(lot.cx(), lot.cz());
                    IntBinaryOperator ground =
                            CityWorkyards.groundOf(plan, tdf);
                    int yardY = (!paved || outside) ? CityWorkyards.villageBase(ground, lot)
                            : baseY + plan.relief(lot.cx(), lot.cz());
                    if (CityWorkyards.place(level, lot, yardY, c.faction(), chunkBox, ground))
                        placed = true;
                    continue;
                }
                // Null when no building is assigned, none fits the lot, or the template cannot be
                // loaded; the lot is then skipped in this chunk.
                Placement pl = placementOf(sl, c, plan, lot, tdf);
                if (pl == null) continue;
                StructureTemplate tmpl = pl.tmpl();
                Rotation rot = pl.rot();
                Vec3i size = tmpl.m_163801_();
                int sw = pl.sw(), sd = pl.sd();
                int nwX = pl.nwX(), nwZ = pl.nwZ();

                // Only act on chunks reached by the footprint or by its porch, apron or sign.
                if (nwX + sw + PATH_MAX <= startX || nwX - PATH_MAX >= startX + 16
                        || nwZ + sd + PATH_MAX <= startZ || nwZ - PATH_MAX >= startZ + 16) continue;

                // Level the pad: lay the floor over this chunk's share of the footprint.
                int lotBaseY = pl.baseY();
                int fillX0 = Math.max(nwX, startX), fillX1 = Math.min(nwX + sw - 1, startX + 15);
                int fillZ0 = Math.max(nwZ, startZ), fillZ1 = Math.min(nwZ + sd - 1, startZ + 15);
                for (int fx = fillX0; fx <= fillX1; fx++) {
                    for (int fz = fillZ0; fz <= fillZ1; fz++) {
                        mp.m_122178_(fx, lotBaseY, fz);
                        level.m_7731_(mp, roadMat, 2);
                        if (paved) {
                            fillGap(level, mp, fx, fz, lotBaseY, roadMat);
                        } else {
                            // Back-fill air under the floor down to the ground, at most FOUNDATION_MAX deep.
                            int g = SafeGen.groundY(level, fx, fz);
                            // Back-fills only air, from just under the floor down to one below
                            // ground, at most FOUNDATION_MAX deep: floor 70 over ground at 60
                            // fills 69 down to 64.
                            for (int y = lotBaseY - 1; y >= g - 1
                                    && y > (lotBaseY - 1) - FOUNDATION_MAX; y--) {
                                mp.m_122178_(fx, y, fz);
                                if (level.m_8055_(mp).m_60795_()) level.m_7731_(mp, roadMat, 2);
                            }
                        }
                    }
                }

                // Paved lots: a porch strip of accent blocks from the lot front across the yard,
                // stopping where the yard ends.
                if (paved) {
                    // The porch starts one cell out from the lot's front edge on the lot's centre
                    // line; the default case covers an east front.
                    int px = lot.cx(), pz = lot.cz();
                    switch (lot.front()) {
                        case NORTH -> pz = lot.z0() - 1;
                        case SOUTH -> pz = lot.z1() + 1;
                        case WEST -> px = lot.x0() - 1;
                        default -> px = lot.x1() + 1;
                    }
                    int sxp = lot.front().m_122429_(), szp = lot.front().m_122431_();
                    // Walks up to PATH_MAX cells outward and stops at the first cell that is not
                    // yard, so the strip never paves over a street, plaza or other zone.
                    for (int step = 0; step < PATH_MAX; step++) {
                        int tx = px + sxp * step, tz = pz + szp * step;
                        CityPlan.Zone tzone = plan.zoneAt(tx, tz);
                        if (tzone == CityPlan.Zone.STREET
                                || tzone == CityPlan.Zone.PLAZA) break;
                        if (tzone != CityPlan.Zone.YARD) break;
                        // The strip is three cells wide, across the walking direction; only cells
                        // inside this chunk that are yard and lie on no lot are set.
                        for (int side = -1; side <= 1; side++) {
                            int wx = tx + (sxp != 0 ? 0 : side);
                            int wz = tz + (szp != 0 ? 0 : side);
                            if (wx < startX || wx > startX + 15
                                    || wz < startZ || wz > startZ + 15) continue;
                            if (plan.zoneAt(wx, wz) != CityPlan.Zone.YARD
                                    || plan.lotAt(wx, wz) != null) continue;
                            int py = baseY + plan.relief(wx, wz);
                            mp.m_122178_(wx, py, wz);
                            level.m_7731_(mp, roadAccent(c.faction()), 2);
                            placed = true;
                        }
                    }
                }
                // Unpaved lots: a flat, cleared apron in front of the footprint.
                if (!paved) {
                    // Along the front, the apron keeps the footprint's chunk-clipped span; across
                    // it, it becomes the DOORSTEP_APRON cells just outside the footprint. A north
                    // front at nwZ = 100 gives rows 98 and 99.
                    int apX0 = fillX0, apX1 = fillX1, apZ0 = fillZ0, apZ1 = fillZ1;
                    switch (lot.front()) {
                        case NORTH -> { apZ0 = nwZ - DOORSTEP_APRON; apZ1 = nwZ - 1; }
                        case SOUTH -> { apZ0 = nwZ + sd; apZ1 = nwZ + sd + DOORSTEP_APRON - 1; }
                        case WEST  -> { apX0 = nwX - DOORSTEP_APRON; apX1 = nwX - 1; }
                        default    -> { apX0 = nwX + sw; apX1 = nwX + sw + DOORSTEP_APRON - 1; }
                    }
                    // Clipping to the chunk can leave an empty range, and then no apron cell is
                    // set in this chunk.
                    apX0 = Math.max(apX0, startX); apX1 = Math.min(apX1, startX + 15);
                    apZ0 = Math.max(apZ0, startZ); apZ1 = Math.min(apZ1, startZ + 15);
                    for (int fx = apX0; fx <= apX1; fx++)
                        for (int fz = apZ0; fz <= apZ1; fz++) {
                            mp.m_122178_(fx, lotBaseY, fz); level.m_7731_(mp, roadMat, 2);
                            // The apron is levelled to the floor height, cleared five blocks up
                            // and back-filled below like the pad.
                            for (int y = lotBaseY + 1; y <= lotBaseY + 5; y++) {
                                mp.m_122178_(fx, y, fz);
                                if (!level.m_8055_(mp).m_60795_())
                                    level.m_7731_(mp, Blocks.f_50016_.m_49966_(), 2);
                            }
                            int g = SafeGen.groundY(level, fx, fz);
                            for (int y = lotBaseY - 1; y >= g - 1
                                    && y > (lotBaseY - 1) - FOUNDATION_MAX; y--) {
                                mp.m_122178_(fx, y, fz);
                                if (level.m_8055_(mp).m_60795_()) level.m_7731_(mp, roadMat, 2);
                            }
                        }
                }

                // Clear the space above the pad up to the template's height.
                for (int fx = fillX0; fx <= fillX1; fx++)
                    for (int fz = fillZ0; fz <= fillZ1; fz++)
                        for (int y = lotBaseY + 1; y <= lotBaseY + size.m_123342_(); y++) {
                            mp.m_122178_(fx, y, fz);
                            if (!level.m_8055_(mp).m_60795_()) level.m_7731_(mp, Blocks.f_50016_.m_49966_(), 2);
                        }

                // Rotation from the placement, no mirror, ignored template blocks dropped, and
                // writes bounded by this chunk's box.
                StructurePlaceSettings settings = new StructurePlaceSettings()
                        .m_74379_(rot).m_74377_(Mirror.NONE).m_74392_(true)
                        .m_74383_(noArtefacts)
                        .m_74381_(chunkBox);
                // Seeded from the lot hash so every chunk placing a piece of this lot feeds the
                // template the same random stream.
                RandomSource rng = new WorldgenRandom(new LegacyRandomSource(lot.hash()));
                tmpl.m_230328_(level, pl.pos(), BlockPos.f_121853_, settings, rng, 2);
                placed = true;
                // Robot factions get repair beds in place of medical beds, keeping facing and part.
                if (c.faction().toFactionId().isRobotFaction()) {
                    for (int fx = fillX0; fx <= fillX1; fx++)
                        for (int fz = fillZ0; fz <= fillZ1; fz++)
                            for (int y = lotBaseY + 1; y <= lotBaseY + size.m_123342_(); y++) {
                                mp.m_122178_(fx, y, fz);
                                BlockState st = level.m_8055_(mp);
                                if (st.m_60734_() instanceof MedBedBlock)
                                    level.m_7731_(mp, KenshiBlocks.REPAIR_BED.get()
                                            .m_49966_().m_61124_(RepairBedBlock.f_54117_,
                                                    st.m_61143_(MedBedBlock.f_54117_))
                                            .m_61124_(RepairBedBlock.PART,
                                                    st.m_61143_(MedBedBlock.PART)), 2);
                            }
                }
                // Shop chests are stocked first; the house-chest pass that follows only fills
                // chests still empty, so it never overwrites shop stock.
                if (lot.shopType() != null)
                    stockOwnerShop(level, mp, fillX0, fillX1, fillZ0, fillZ1, lotBaseY,
                            lot.shopType(), c.faction().toFactionId(), lot.hash());
                stockHouseChests(level, mp, fillX0, fillX1, fillZ0, fillZ1, lotBaseY, lot.hash());

                // A sale sign in front of one in four plain residential lots.
                if (lot.shop() < 0 && lot.building() == null && (lot.hash() & 3L) == 0) {
                    // One block beyond the lot's front half-extent from its centre: an east front
                    // with cx 50 and width 9 gives x = 50 + (4 + 1) = 55, on the lot's z centre
                    // line.
                    int sgx = lot.cx() + lot.front().m_122429_() * (lot.w() / 2 + 1);
                    int sgz = lot.cz() + lot.front().m_122431_() * (lot.d() / 2 + 1);
                    if (lot.front().m_122429_() == 0) sgx = lot.cx(); else sgz = lot.cz();
                    // The sign is set only when it falls in this chunk, one above the floor, into
                    // air, facing the lot's front.
                    if (sgx >= startX && sgx < startX + 16 && sgz >= startZ && sgz < startZ + 16) {
                        mp.m_122178_(sgx, lotBaseY + 1, sgz);
                        if (level.m_8055_(mp).m_60795_())
                            level.m_7731_(mp, KenshiBlocks.SALE_SIGN.get()
                                    .m_49966_().m_61124_(HorizontalDirectionalBlock.f_54117_,
                                            lot.front()), 2);
                    }
                }
            }
        }
        // True when at least one block was written for any city.
        return placed;
    }

    /**
     * Whether {@link #m_142674_} would place anything at this lot: a work yard, or a building
     * (the lot's own or a fitting residential one) that fits the lot in some rotation.
     */
    public static boolean wouldBuild(ServerLevel sl, CityPlan.Lot lot, CitySites.City city) {
        // Mirrors the choice in placementOf, so callers can tell beforehand whether a lot will get
        // a structure.
        String id = lot.building();
        if (CityWorkyards.is(id)) return true;
        // Residential buildings are chosen only for lots with no named building and no shop index.
        if (id == null && lot.shop() < 0) id = residentialFor(sl, lot, city);
        if (id == null) return false;
        var t = loadBuilding(sl, id);
        return t.isPresent() && fitRotation(t.get(), lot) != null;
    }

    /** Loads a building by its catalog id (resolved through {@link BuildingCatalog}) and warns
     *  once if its size differs from the catalog's declared footprint. */
    private static Optional<StructureTemplate> loadBuilding(ServerLevel sl, String id) {
        // The catalog id is resolved before loading; the size check runs only on a successful
        // load.
        String real = BuildingCatalog.resolve(id);
        var t = BuildingStructures.load(sl, real);
        if (t.isPresent()) checkDeclaredSize(real, t.get());
        return t;
    }

    /**
     * Compares only width and length with the catalog stub; height is not checked, and ids with no
     * stub are skipped.
     */
    private static void checkDeclaredSize(String id, StructureTemplate t) {
        BuildingCatalog.Stub st = BuildingCatalog.stub(id);
        if (st == null) return;
        Vec3i size = t.m_163801_();
        // Keyed by id plus "#size", so a size warning and a placement warning for the same id are
        // reported apart.
        if (size.m_123341_() != st.w() || size.m_123343_() != st.l())
            warnOnce(id + "#size", "catalog declares " + st.w() + "x" + st.l()
                    + ", structure is " + size.m_123341_() + "x" + size.m_123343_());
    }

    /** Ids already reported by {@link #warnOnce}. */
    private static final Set<String> MISSING_WARNED =
            ConcurrentHashMap.newKeySet();

    /**
     * Set.add returns false for a key already present, so each key is logged at most once per run;
     * the concurrent set keeps this atomic across threads.
     */
    private static void warnOnce(String id, String reason) {
        if (MISSING_WARNED.add(id))
            AlviDor.LOGGER.warn(
                    "[CityPlan] mandatory building '{}' not placed: {}", id, reason);
    }

    /** SplitMix64 finaliser. */
    private static long mix(long z) {
        // Advances the hash chains in stockChest and stockHouseChests and seeds the horse rolls;
        // each call spreads every input bit, so the low bits read by floorMod change from step to
        // step.
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    private static final float HORSE_CHANCE = 0.7f;  // chance a bar has horses at all
    private static final float HORSE_MORE   = 0.35f; // chance of each further horse
    /**
     * Counts the first horse, so a bar with horses gets 1 to 3: chances 0.65, 0.35·0.65 ≈ 0.23 and
     * 0.35² ≈ 0.12.
     */
    private static final int HORSES_MAX     = 3;
    /** Chance a bar with horses also sells horse armour. */
    private static final float BARDING_CHANCE = 0.5f;

    /** Copies of each faction weapon in a weapons shop's pool. */
    private static final int FACTION_WEAPON_COPIES = 3;

    /**
     * Built fresh on every call, except that the buildings pool is cached: the base pool, then
     * robot tech, then the Valkyrie extras.
     */
    private static ItemStack[] stockPool(CityPlan.ShopType shop, FactionId faction) {
        ItemStack[] base = withSkeletonTech(shop, faction, basePool(shop, faction));
        if (faction != FactionId.VALKYRIES) return base;
        // Valkyrie shops also sell wing plates (armour shops) or fuel (all others), twice.
        ItemStack extra = shop == CityPlan.ShopType.ARMOR
                ? FactionWings.plates()
                : new ItemStack(ForgeRegistries.ITEMS.getValue(
                        new ResourceLocation("alvidor", "fuel")), 8);
        // The second extra is a copy of the first, so the pool never holds the same stack object
        // twice.
        ItemStack[] out = Arrays.copyOf(base, base.length + 2);
        out[base.length] = extra;
        out[base.length + 1] = extra.m_41777_();
        return out;
    }

    /**
     * Returns a new array holding a followed by b; neither input is changed.
     */
    private static ItemStack[] concat(ItemStack[] a, ItemStack[] b) {
        ItemStack[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Doubles every good of the pool and appends one of each dye colour.
     */
    private static ItemStack[] withDyes(ItemStack[] base) {
        // Output length is twice the base plus one per dye colour: three goods with the sixteen
        // colours give 3 + 3 + 16 = 22. Doubling makes each good twice as likely to be drawn as a
        // single dye.
        DyeColor[] colors = DyeColor.values();
        ItemStack[] out = new ItemStack[base.length * 2 + colors.length];
        for (int i = 0; i < base.length; i++) {
            out[i] = base[i];
            out[base.length + i] = base[i].m_41777_();
        }
        for (int i = 0; i < colors.length; i++)
            out[base.length * 2 + i] = new ItemStack(DyeItem.m_41082_(colors[i]));
        return out;
    }

    /**
     * Goods a shop of this type always keeps on its shelves: bread and repair kits for bars and
     * mixed-goods shops, nothing for the others.
     */
    public static ItemStack[] staples(CityPlan.ShopType shop) {
        return switch (shop) {
            // Stack sizes here are the counts placed when a staple is missing: twelve bread and
            // three repair kits.
            case BARMAN, MIXED -> new ItemStack[] {
                    new ItemStack(KFood.BAKED_BREAD.item(), 12),
                    new ItemStack(KenshiItems.REPAIR_KIT.get(), 3)};
            default -> new ItemStack[0];
        };
    }

    /**
     * Puts each staple that no shelf carries yet onto the shelves via {@link #placeStaple};
     * stops at the first one that finds no room.
     */
    public static void ensureStaples(List<Container> shelves, CityPlan.ShopType shop,
                                     FactionId faction) {
        // The pool tells placeStaple which goods may be displaced; the staples themselves are
        // protected.
        ItemStack[] need = staples(shop);
        if (need.length == 0 || shelves.isEmpty()) return;
        ItemStack[] pool = stockPool(shop, faction);
        for (ItemStack st : need) {
            boolean have = false;
            // Presence is tested by item in every slot of every shelf, not just the ten stocked
            // slots.
            for (Container c : shelves)
                for (int i = 0; i < c.m_6643_() && !have; i++)
                    have = c.m_8020_(i).m_150930_(st.m_41720_());
            // Stops at the first staple that finds no room, so later staples are not tried.
            if (!have && !placeStaple(shelves, st, pool, need)) return;
        }
    }

    /**
     * Bars may sell horse crates: with {@link #HORSE_CHANCE} one horse, each further one (up to
     * {@link #HORSES_MAX}) with {@link #HORSE_MORE}, breeds from {@link HorseBreed#roll}. Only the
     * shortfall against crates already on the shelves is added. With {@link #BARDING_CHANCE} a
     * piece of horse armour is added too, unless the shelves already hold one.
     */
    public static void ensureHorses(List<Container> shelves, CityPlan.ShopType shop,
                                    FactionId faction, long seed) {
        // Only bars with at least one shelf take part.
        if (shop != CityPlan.ShopType.BARMAN || shelves.isEmpty()) return;
        // The seed is mixed with a fixed constant, so these rolls differ from other streams drawn
        // from the same hash. A given seed always yields the same count, so repeated calls only
        // top up to it.
        RandomSource r = RandomSource.m_216335_(mix(seed ^ 0x4F1BBCDCBFA53E0AL));
        if (r.m_188501_() >= HORSE_CHANCE) return; // no horses at all
        int want = 1;
        while (want < HORSES_MAX && r.m_188501_() < HORSE_MORE) want++;
        // Counts slots holding crates, not the number of items in them.
        int have = 0;
        for (Container c : shelves)
            for (int i = 0; i < c.m_6643_(); i++)
                if (c.m_8020_(i).m_41720_() instanceof HorseCrateItem) have++;
        ItemStack[] pool = stockPool(shop, faction);
        // Adds only the shortfall; when the shelves already hold at least the wanted count,
        // nothing is added.
        for (int n = have; n < want; n++) {
            ItemStack horse = new ItemStack(
                    KenshiItems.HORSE_CRATES.get(HorseBreed.roll(r)).get());
            if (!placeStaple(shelves, horse, pool, staples(shop))) return; // shelves full
        }
        // The barding roll comes after the horse rolls and is reached only if every horse found
        // room.
        if (r.m_188501_() >= BARDING_CHANCE) return;
        for (Container c : shelves)
            for (int i = 0; i < c.m_6643_(); i++)
                if (c.m_8020_(i).m_41720_() instanceof HorseArmorItem) return;
        placeStaple(shelves, new ItemStack(barding(r)), pool, staples(shop));
    }

    /** Which horse armour is sold, the cheaper kinds far more often. */
    private static Item barding(RandomSource r) {
        // Cumulative thresholds: the four kinds come with chances of 55, 30, 11 and 4 percent.
        float x = r.m_188501_();
        return x < 0.55f ? Items.f_42654_
                : x < 0.85f ? Items.f_42651_
                : x < 0.96f ? Items.f_42652_ : Items.f_42653_;
    }

    /**
     * Puts a copy of {@code st} into the first ten slots of a shelf: an empty slot if there is
     * one, otherwise over a pool good that is not itself a staple. Returns false if neither exists.
     */
    private static boolean placeStaple(List<Container> shelves, ItemStack st,
                                       ItemStack[] pool, ItemStack[] need) {
        // First pass: the first empty slot among the first ten of any shelf, in shelf order. Slots
        // from ten on, including the purse slot, are never used.
        for (Container c : shelves)
            for (int i = 0; i < Math.min(10, c.m_6643_()); i++)
                if (c.m_8020_(i).m_41619_()) {
                    c.m_6836_(i, st.m_41777_());
                    c.m_6596_();
                    return true;
                }
        // Second pass: overwrites the first stocked good that belongs to the shop pool and is not
        // a staple; items outside the pool are never replaced.
        for (Container c : shelves)
            for (int i = 0; i < Math.min(10, c.m_6643_()); i++) {
                ItemStack cur = c.m_8020_(i);
                if (cur.m_41619_()) continue;
                if (inPool(pool, cur) && !inPool(need, cur)) {
                    c.m_6836_(i, st.m_41777_());
                    c.m_6596_();
                    return true;
                }
            }
        return false;
    }

    /**
     * Matches by item alone; count and other stack data are ignored.
     */
    private static boolean inPool(ItemStack[] pool, ItemStack st) {
        for (ItemStack p : pool) if (p.m_150930_(st.m_41720_())) return true;
        return false;
    }

    /** Fence stock: faction-only armour, a first aid kit, hashish and a beak thing crate. */
    private static ItemStack[] fencePool() {
        // Armour comes in the iteration order of the registry map, one of each faction-only piece.
        List<ItemStack> out = new ArrayList<>();
        for (Map.Entry<String, RegistryObject<KenshiArmorItem>> e : KenshiArmors.ALL.entrySet())
            if (KenshiArmors.factionOnly(e.getKey())) out.add(new ItemStack(e.getValue().get()));
        out.add(new ItemStack(KenshiItems.STANDARD_FIRST_AID_KIT.get()));
        out.add(new ItemStack(KMaterial.HASHISH.item()));
        out.add(crate(AnimalCrateItem.Stock.BEAK_THING));
        return out.toArray(new ItemStack[0]);
    }

    /**
     * The switch has no default, so every shop type needs a case here.
     */
    private static ItemStack[] basePool(CityPlan.ShopType shop, FactionId faction) {
        return switch (shop) {
            // Bar goods are doubled and followed by one of each dye through withDyes.
            case BARMAN -> withDyes(new ItemStack[] {
                    new ItemStack(KFood.BAKED_BREAD.item()),
                    new ItemStack(KFood.CHEWSTICKS.item()), new ItemStack(KFood.DUSTWICH.item()),
                    new ItemStack(KFood.MEATWRAP.item()), new ItemStack(KFood.RICE_BOWL.item()),
                    new ItemStack(KFood.GOHAN.item()), new ItemStack(KFood.RATION_PACK.item()),
                    new ItemStack(KFood.FOODCUBE.item()), new ItemStack(Items.f_42406_),
                    new ItemStack(Items.f_42580_), new ItemStack(Items.f_42582_), new ItemStack(Items.f_42486_),
                    new ItemStack(Items.f_42659_), new ItemStack(Items.f_42674_), new ItemStack(Items.f_42619_),
                    new ItemStack(Items.f_42687_), new ItemStack(Items.f_42572_), new ItemStack(Items.f_42400_),
                    new ItemStack(Items.f_42780_), new ItemStack(Items.f_42787_),
                    new ItemStack(KenshiItems.BASIC_FIRST_AID_KIT.get()),
                    new ItemStack(KenshiItems.ADVANCED_FIRST_AID_KIT.get()),
                    new ItemStack(KenshiItems.REPAIR_KIT.get()), new ItemStack(Items.f_42404_),
                    new ItemStack(Items.f_42405_), new ItemStack(Items.f_42620_), new ItemStack(Items.f_42733_),
                    new ItemStack(KenshiItems.SEEDS.get(KCrop.HEMP).get()),
                    new ItemStack(KMaterial.HASHISH.item()),
                    new ItemStack(KenshiItems.SEEDS.get(KCrop.GREENFRUIT).get()),
                    new ItemStack(KenshiItems.SEEDS.get(KCrop.RICE).get()),
                    new ItemStack(KenshiItems.FOODS.get(KFood.GOHAN).get()),
                    new ItemStack(KenshiItems.FOODS.get(KFood.CHEWSTICKS).get()),
                    new ItemStack(KenshiItems.FOODS.get(KFood.DUSTWICH).get()),
                    new ItemStack(KenshiItems.FOODS.get(KFood.RATION_PACK).get()),
                    new ItemStack(KenshiItems.FOODS.get(KFood.GROG).get()),
                    new ItemStack(Items.f_42499_), new ItemStack(Items.f_42387_),
                    new ItemStack(KenshiItems.CITY_BEACON.get())});
            case MIXED -> new ItemStack[] {
                    new ItemStack(KFood.DUSTWICH.item()), new ItemStack(Items.f_42412_),
                    new ItemStack(Items.f_42647_), FactionOutfit.stack("wool_hat"), new ItemStack(Items.f_42000_),
                    new ItemStack(Items.f_42416_), new ItemStack(Items.f_42413_), new ItemStack(Items.f_42454_),
                    new ItemStack(Items.f_42401_), new ItemStack(KenshiItems.BASIC_FIRST_AID_KIT.get()),
                    new ItemStack(KenshiItems.STANDARD_FIRST_AID_KIT.get()),
                    new ItemStack(KenshiItems.SPLINT_KIT.get()), crate(AnimalCrateItem.Stock.GOAT),
                    crate(AnimalCrateItem.Stock.GARRU), crate(AnimalCrateItem.Stock.BULL),
                    crate(AnimalCrateItem.Stock.BONEDOG)};
            case FENCE -> fencePool();
            case BUILDING -> buildingPool();
            // Faction weapons come first, three of each; the crossbow is drawn from a Random
            // seeded by the faction ordinal (0 when null), so a faction always gets the same draw.
            case WEAPONS -> withFactionWeapons(faction, new ItemStack[] {
                    new ItemStack(Items.f_42386_), new ItemStack(Items.f_42428_),
                    new ItemStack(Items.f_42411_),
                    FactionCrossbows.stack(faction, new Random(faction == null ? 0L : faction.ordinal())),
                    FactionCrossbows.boltsFor(faction), new ItemStack(KMaterial.CROSSBOW_PARTS.item()),
                    new ItemStack(KMaterial.SPRING_STEEL.item()),
                    new ItemStack(KenshiItems.bolt(BoltKind.REGULAR, true).get(), 8),
                    new ItemStack(Items.f_42412_), new ItemStack(Items.f_42740_),
                    new ItemStack(KenshiItems.KENSHI_LOCKPICK.get()),
                    new ItemStack(KenshiItems.SKELETON_ARM.get()),
                    new ItemStack(KenshiItems.SKELETON_LEG.get()),
                    new ItemStack(KenshiItems.KLR_ARM.get()),
                    new ItemStack(KenshiItems.KLR_LEG.get()), new ItemStack(Items.f_42146_),
                    new ItemStack(Items.f_42100_), TradePricing.enchantedBook(Enchantments.f_44977_, 5),
                    TradePricing.enchantedBook(Enchantments.f_44965_, 4),
                    TradePricing.enchantedBook(Enchantments.f_44962_, 1),
                    TradePricing.enchantedBook(Enchantments.f_44980_, 2),
                    TradePricing.enchantedBook(Enchantments.f_44981_, 2),
                    TradePricing.enchantedBook(Enchantments.f_44982_, 3),
                    TradePricing.enchantedBook(Enchantments.f_44986_, 3)});
            // The faction outfit's shop armour, followed by a first aid kit, two kinds of horse
            // armour and a splint kit.
            case ARMOR -> concat(FactionOutfit.shopArmor(), new ItemStack[] {
                    new ItemStack(KenshiItems.STANDARD_FIRST_AID_KIT.get()),
                    new ItemStack(Items.f_42654_), new ItemStack(Items.f_42651_),
                    new ItemStack(KenshiItems.SPLINT_KIT.get())});
        };
    }

    private static ItemStack crate(AnimalCrateItem.Stock s) {
        return new ItemStack(KenshiItems.ANIMAL_CRATES.get(s).get());
    }

    /**
     * Finds the rotation that turns the template's native front onto the lot front; NONE when no
     * rotation matches.
     */
    private static Rotation orientFor(StructureTemplate t, Direction lotFront) {
        Direction nativeFront = BuildingStructures.nativeFront(t);
        for (Rotation r : Rotation.values())
            if (r.m_55954_(nativeFront) == lotFront) return r;
        return Rotation.NONE;
    }

    /** The rotation that turns the template's front to the lot front if that fits the lot,
     *  else the first rotation that fits, else null. */
    @Nullable
    private static Rotation fitRotation(StructureTemplate t, CityPlan.Lot lot) {
        // The front-facing rotation is tried first; if it does not fit, rotations are tried in
        // declaration order. A 7×12 template on a 12-wide, 8-deep lot fails unrotated (12 > 8) but
        // fits turned by a quarter as 12×7.
        Rotation front = orientFor(t, lot.front());
        if (fitsLot(t, lot, front)) return front;
        for (Rotation r : Rotation.values())
            if (fitsLot(t, lot, r)) return r;
        return null;
    }

    private static boolean isYard(CityPlan plan, int x, int z) {
        return plan.zoneAt(x, z) == CityPlan.Zone.YARD;
    }

    /** Fills up to three non-solid blocks under {@code y} with {@code fill} and clears up to two
     *  solid blocks above it. */
    private static void fillGap(WorldGenLevel level, BlockPos.MutableBlockPos mp, int x, int z, int y, BlockState fill) {
        // Stops at the first solid block below, so at most three blocks are filled and existing
        // ground is never replaced.
        for (int i = 1; i <= 3; i++) {
            mp.m_122178_(x, y - i, z);
            if (level.m_8055_(mp).m_280296_()) break;
            level.m_7731_(mp, fill, 2);
        }
        // Stops at the first air or non-solid block, so only a solid run directly on top is
        // cleared and anything non-solid is left.
        for (int i = 1; i <= 2; i++) {
            mp.m_122178_(x, y + i, z);
            BlockState st = level.m_8055_(mp);
            if (st.m_60795_() || !st.m_280296_()) break;
            level.m_7731_(mp, Blocks.f_50016_.m_49966_(), 2);
        }
    }

    /**
     * A quarter turn swaps width and depth; template height is not checked against anything.
     */
    private static boolean fitsLot(StructureTemplate t, CityPlan.Lot lot, Rotation rot) {
        boolean r90 = rot == Rotation.CLOCKWISE_90 || rot == Rotation.COUNTERCLOCKWISE_90;
        Vec3i size = t.m_163801_();
        int sw = r90 ? size.m_123343_() : size.m_123341_();
        int sd = r90 ? size.m_123341_() : size.m_123343_();
        return sw <= lot.w() && sd <= lot.d();
    }

    /**
     * sw and sd are the footprint after rotation, nwX and nwZ its north-west corner, baseY the
     * floor level, and pos the template origin one above the floor.
     */
    public record Placement(StructureTemplate tmpl, Rotation rot, int sw, int sd,
            int nwX, int nwZ, int baseY, BlockPos pos) {}

    /**
     * Where {@code lot}'s building goes: template, rotation, footprint, floor height and the
     * template's placement origin. No chunk writes here.
     */
    @Nullable
    public static Placement placementOf(ServerLevel sl, CitySites.City c, CityPlan plan,
            CityPlan.Lot lot, KenshiTerrainDensityFunction tdf) {
        if (CityWorkyards.is(lot.building())) return null; // work yards have no template
        String ownerId = lot.building();
        if (ownerId == null && lot.shop() < 0)
            ownerId = residentialFor(sl, lot, c);
        if (ownerId == null) return null;
        var t = loadBuilding(sl, ownerId);
        Rotation rot = t.isPresent() ? fitRotation(t.get(), lot) : null;
        // Only lots with a named building are reported; a residential lot with no fitting building
        // is skipped silently.
        if (rot == null) {
            if (lot.building() != null)
                warnOnce(lot.building(), t.isPresent()
                        ? "structure larger than the reserved pad " + lot.w() + "×" + lot.d()
                        : "structure not found (world/config/jar)");
            return null;
        }
        StructureTemplate tmpl = t.get();
        Vec3i size = tmpl.m_163801_();
        boolean rot90 = rot == Rotation.CLOCKWISE_90 || rot == Rotation.COUNTERCLOCKWISE_90;
        int sw = rot90 ? size.m_123343_() : size.m_123341_();
        int sd = rot90 ? size.m_123341_() : size.m_123343_();
        // The footprint sits against the lot's front edge, centred along it.
        int nwX, nwZ;
        // With a north front, cx 40 and sw 9, nwX = 36 and the footprint covers 36–44; an even
        // width 8 covers 36–43, one more cell west of the centre than east.
        switch (lot.front()) {
            case NORTH -> { nwX = lot.cx() - sw / 2; nwZ = lot.z0(); }
            case SOUTH -> { nwX = lot.cx() - sw / 2; nwZ = lot.z1() - sd + 1; }
            case WEST  -> { nwX = lot.x0(); nwZ = lot.cz() - sd / 2; }
            default    -> { nwX = lot.x1() - sw + 1; nwZ = lot.cz() - sd / 2; }
        }
        // Town layouts sit on the city floor plus relief at the lot centre; others use the village
        // base from the raw terrain.
        int baseY = CityLook.townLayout(c)
                ? c.flatY() + plan.relief(lot.cx(), lot.cz())
                : CityWorkyards.villageBase(CityWorkyards.groundOf(plan, tdf), lot);
        // The rotated template's origin corner within the footprint.
        int placeX, placeZ;
        // A rotated template swings around its origin, so the origin is put on the footprint
        // corner it lands on; the building then fills exactly nwX..nwX+sw−1 by nwZ..nwZ+sd−1.
        // Clockwise 90 with nwX 36 and sw 9 gives placeX 44.
        switch (rot) {
            case CLOCKWISE_90        -> { placeX = nwX + sw - 1; placeZ = nwZ; }
            case COUNTERCLOCKWISE_90 -> { placeX = nwX; placeZ = nwZ + sd - 1; }
            case CLOCKWISE_180       -> { placeX = nwX + sw - 1; placeZ = nwZ + sd - 1; }
            default                  -> { placeX = nwX; placeZ = nwZ; }
        }
        return new Placement(tmpl, rot, sw, sd, nwX, nwZ, baseY,
                new BlockPos(placeX, baseY + 1, placeZ));
    }

    /**
     * The largest-area building of the city's residential pool that fits the lot, or null.
     */
    private static String residentialFor(ServerLevel sl, CityPlan.Lot lot, CitySites.City city) {
        // Area is the unrotated width times length; a strictly larger area wins, so ties keep the
        // earlier id in pool order. Templates are loaded directly here, without the catalog
        // resolve or the size check.
        String best = null; int bestArea = -1;
        for (String id : BuildingCatalog.residentialPool(city)) {
            var t = BuildingStructures.load(sl, id);
            if (t.isEmpty() || fitRotation(t.get(), lot) == null) continue;
            Vec3i sz = t.get().m_163801_();
            int area = sz.m_123341_() * sz.m_123343_();
            if (area > bestArea) { bestArea = area; best = id; }
        }
        return best;
    }

    /**
     * Prepends the faction's shop weapons from {@link FactionWeapons#shopSelection}, each
     * {@link #FACTION_WEAPON_COPIES} times, to {@code rest}.
     */
    private static ItemStack[] withFactionWeapons(FactionId faction, ItemStack[] rest) {
        // Ids with no registered weapon are skipped; the copies make each faction weapon three
        // times as likely to be drawn as any single later good.
        List<ItemStack> out = new ArrayList<>();
        for (String id : FactionWeapons.shopSelection(faction)) {
            var reg = KenshiItems.KENSHI_WEAPONS.get(id);
            if (reg == null) continue;
            for (int i = 0; i < FACTION_WEAPON_COPIES; i++) out.add(new ItemStack(reg.get()));
        }
        out.addAll(Arrays.asList(rest));
        return out.toArray(ItemStack[]::new);
    }

    /** Fills every empty chest in the box with shop stock. */
    private static void stockOwnerShop(WorldGenLevel level, BlockPos.MutableBlockPos mp, int x0, int x1, int z0, int z1,
            int baseY, CityPlan.ShopType shop, FactionId faction, long hash) {
        // Scans the chunk's share of the footprint from the floor to ten above. The seed is hash ^
        // (x << 20) ^ z, since shift binds tighter than xor; y is not mixed in.
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++)
                for (int y = baseY; y <= baseY + 10; y++) {
                    mp.m_122178_(x, y, z);
                    if (level.m_7702_(mp) instanceof ChestBlockEntity be) {
                        boolean empty = true;
                        // Only chests with every slot empty are stocked, in overwrite mode and
                        // with the coin purse enabled.
                        for (int i = 0; i < be.m_6643_() && empty; i++)
                            if (!be.m_8020_(i).m_41619_()) empty = false;
                        if (empty)
                            stockChest(be, shop, faction, hash ^ (long) x << 20 ^ z, true, true);
                    }
                }
    }

    /**
     * Built on first use and cached; entries serve as templates that are copied per pick. KAT is
     * listed twice, doubling its weight.
     */
    private static ItemStack[] houseLoot() {
        if (houseLoot == null)
            houseLoot = new ItemStack[] {new ItemStack(KFood.CHEWSTICKS.item()), new ItemStack(Items.f_42000_),
                    new ItemStack(Items.f_42401_), new ItemStack(Items.f_42500_),
                    new ItemStack(KenshiItems.KAT.get()), new ItemStack(KenshiItems.KAT.get()),
                    new ItemStack(KenshiItems.BASIC_FIRST_AID_KIT.get())};
        return houseLoot;
    }
    private static ItemStack[] houseLoot;

    /** Puts two to four random house loot stacks into every empty chest in the box. */
    private static void stockHouseChests(WorldGenLevel level, BlockPos.MutableBlockPos mp, int x0, int x1, int z0,
            int z1, int baseY, long hash) {
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++)
                for (int y = baseY; y <= baseY + 10; y++) {
                    mp.m_122178_(x, y, z);
                    if (level.m_7702_(mp) instanceof ChestBlockEntity be) {
                        boolean empty = true;
                        for (int i = 0; i < be.m_6643_() && empty; i++)
                            if (!be.m_8020_(i).m_41619_()) empty = false;
                        if (empty) {
                            // Seeded from the lot hash and the chest's x, y and z. n is 2, 3 or 4.
                            long h = hash ^ (long) x << 20 ^ (long) y << 40 ^ z;
                            int n = 2 + Math.floorMod(h, 3);
                            for (int k = 0; k < n; k++) {
                                h = mix(h);
                                ItemStack[] loot = houseLoot();
                                // Each step advances the chain: the low bits pick the good, bits
                                // from 8 on the count, bits from 16 on the slot.
                                ItemStack pick = loot[Math.floorMod(h, loot.length)].m_41777_();
                                // The count runs from 1 to an eighth of the max stack: 1–8 for a
                                // 64 stack, always 1 for a single-item stack.
                                pick.m_41764_(1 + Math.floorMod(h >>> 8, Math.max(1, pick.m_41741_() / 8)));
                                // Slots are drawn over the whole chest, so a later pick can land
                                // on an earlier pick's slot and replace it.
                                be.m_6836_(Math.floorMod(h >>> 16, be.m_6643_()), pick);
                            }
                            be.m_6596_();
                        }
                    }
                }
    }

    /**
     * Buildings shop stock: tools, doors, building materials, beds, stations, storage, power
     * blocks and all building and decor blocks. Built once and cached.
     */
    private static ItemStack[] buildingPool() {
        // Built on the first call and returned from the cache after that.
        if (buildingPool != null) return buildingPool;
        List<ItemStack> pool = new ArrayList<>();
        for (var it : new ItemLike[] {
                Items.f_42647_, Items.f_41905_, Items.f_41856_,
                Items.f_41904_, Items.f_41963_,
                Items.f_42000_, KenshiItems.KENSHI_DOOR.get(),
                KenshiItems.KENSHI_BARN_DOOR.get(),
                KenshiItems.KENSHI_DOOR_3X2.get(), KenshiItems.KENSHI_DOOR_3X3.get(),
                KenshiItems.KENSHI_DOOR_4X2.get(), KenshiItems.KENSHI_DOOR_4X3.get(),
                KenshiItems.KENSHI_WRENCH.get(), KenshiItems.KENSHI_KEY.get(),
                KenshiItems.DUSTWOOD_PLANKS.get(), KenshiItems.IRONWOOD_PLANKS.get(),
                KenshiItems.ASHWOOD_PLANKS.get(), KenshiItems.COPPERWOOD_PLANKS.get(),
                KenshiItems.DUSTWOOD_LOG.get(),
                KenshiItems.BLACK_SAND.get(), KenshiItems.WHITE_SAND.get(),
                KenshiItems.RED_SAND.get(),
                Items.f_42570_,
                KenshiItems.MED_BED.get(), KenshiBlocks.REPAIR_BED.get().m_5456_(),
                Items.f_42416_,
                Items.f_151052_,
                Items.f_42417_,
                Items.f_42401_, Items.f_41870_,
                KenshiItems.CITY_BEACON.get(),
                KenshiBlocks.STATIONS.get(StationType.MINE).get().m_5456_(),
                KenshiItems.TERRAIN_SCANNER.get(),
                KMaterial.IRON_PLATES.item(), KMaterial.BUILDING_MATERIALS.item(),
                KMaterial.STEEL_BARS.item(), KMaterial.FABRIC.item(),
                KMaterial.COPPER_ALLOY.item(), KMaterial.ELECTRICAL_COMPONENTS.item()
        }) pool.add(new ItemStack(it));
        // Station ids with no matching station type are skipped without error.
        for (String id : new String[] {"manual_iron_refinery", "manual_stone_processor",
                "copper_alloy_bench", "fabric_loom", "tanning_bench", "hemp_processor",
                "clothing_bench", "grain_mill", "bread_oven", "stove", "fish_drying_rack",
                "medical_workbench", "well", "engineering_bench", "assembly_bench"}) {
            StationType t = StationType.byId(id);
            if (t != null) pool.add(new ItemStack(KenshiBlocks.STATIONS.get(t).get().m_5456_()));
        }
        for (var r : KenshiBlocks.STORAGES.values())
            pool.add(new ItemStack(r.get().m_5456_()));
        // Adds every power type whose id matches, in the order of this id list.
        for (String id : new String[] {"battery_bank", "generator", "wind_generator_small",
                "light_post", "fluorescent_light"})
            for (PowerType pt : PowerType.values())
                if (pt.id.equals(id)) pool.add(new ItemStack(KenshiBlocks.POWER.get(pt).get().m_5456_()));
        // Every building block, then every decor variant, one stack each.
        for (var ro : KenshiBuildingBlocks.BLOCKS.values())
            pool.add(new ItemStack(ro.get()));
        for (var ro : KenshiBuildingVariants.DECOR.values())
            pool.add(new ItemStack(ro.get()));
        return buildingPool = pool.toArray(new ItemStack[0]);
    }
    private static ItemStack[] buildingPool;

    /**
     * Robot-faction shops other than bars and fences also sell electrical, robotics and CPU
     * components (two each), a power core and an AI core; armour shops add two armour platings.
     */
    private static ItemStack[] withSkeletonTech(CityPlan.ShopType shop, FactionId faction,
                                                ItemStack[] base) {
        // Shops of factions that are not robot factions, and all bars and fences, keep their pool
        // unchanged.
        if (faction == null || !faction.isRobotFaction()) return base;
        if (shop == CityPlan.ShopType.BARMAN || shop == CityPlan.ShopType.FENCE) return base;
        // A robot weapons shop gains 3·2 + 2 = 8 goods; an armour shop gains 10.
        List<ItemStack> extra = new ArrayList<>();
        for (KMaterial m : new KMaterial[] {
                KMaterial.ELECTRICAL_COMPONENTS,
                KMaterial.ROBOTICS_COMPONENTS,
                KMaterial.CPU_UNIT}) {
            extra.add(new ItemStack(m.item()));
            extra.add(new ItemStack(m.item()));
        }
        extra.add(new ItemStack(KMaterial.POWER_CORE.item()));
        extra.add(new ItemStack(KMaterial.AI_CORE.item()));
        if (shop == CityPlan.ShopType.ARMOR) {
            extra.add(new ItemStack(KMaterial.ARMOUR_PLATING.item()));
            extra.add(new ItemStack(KMaterial.ARMOUR_PLATING.item()));
        }
        ItemStack[] out = Arrays.copyOf(base, base.length + extra.size());
        for (int i = 0; i < extra.size(); i++) out[base.length + i] = extra.get(i);
        return out;
    }

    /** Goods that are stocked only rarely and singly. */
    private static boolean isFixture(ItemStack st) {
        Item it = st.m_41720_();
        return it == Items.f_42100_ || it == KMaterial.AI_CORE.item() || it == KMaterial.POWER_CORE.item()
                || it instanceof AnimalCrateItem || it == Items.f_42146_ || it == KenshiItems.CITY_BEACON.get()
                || it instanceof BlockItem bi && bi.m_40614_() instanceof StationBlock sb && sb.type.mine();
    }

    /**
     * Stocks as a shop of no faction, overwriting every slot and allowing the coin purse.
     */
    public static void stockChest(Container be, CityPlan.ShopType shop, long hash) {
        stockChest(be, shop, FactionId.NONE, hash, true, true);
    }

    /**
     * As above, but the caller chooses overwrite and purse.
     */
    public static void stockChest(Container be, CityPlan.ShopType shop, long hash, boolean overwrite, boolean seedPurse) {
        stockChest(be, shop, FactionId.NONE, hash, overwrite, seedPurse);
    }

    /**
     * Fills the first ten slots from the shop's pool, deterministically from {@code hash}.
     * Fixtures are mostly rerolled and otherwise stocked singly. With {@code seedPurse}, one in
     * four chests also gets some coin in slot 12.
     */
    public static void stockChest(Container be, CityPlan.ShopType shop, FactionId faction, long hash, boolean overwrite,
            boolean seedPurse) {
        // Each slot draws from one SplitMix64 chain started at the hash, so the same hash and pool
        // always give the same shelves.
        ItemStack[] pool = stockPool(shop, faction);
        long h = hash;
        int guard = 0;
        // guard counts every pass, rerolls and skips included, so the loop ends after at most 64
        // passes even if fewer than ten slots are filled.
        for (int slot = 0; slot < 10 && guard < 64; slot++, guard++) {
            h = mix(h);
            ItemStack pick = pool[Math.floorMod(h, pool.length)].m_41777_();
            // A kept slot still uses one step of the chain, so the draws for the remaining slots
            // depend on which slots were kept.
            if (!overwrite && !be.m_8020_(slot).m_41619_()) continue;
            if (isFixture(pick)) {
                // Five in six fixture draws are thrown away; slot-- makes the loop's slot++ return
                // to the same slot.
                if (Math.floorMod(h >>> 24, 6L) != 0L) {
                    slot--; // reroll this slot
                } else {
                    pick.m_41764_(1);
                    be.m_6836_(slot, pick);
                }
            } else {
                // Counts run from 1 to a quarter of the max stack: 1–16 for a 64 stack, 1–4 for a
                // 16 stack, always 1 for a single item.
                int cap = Math.max(1, pick.m_41741_() / 4);
                pick.m_41764_(1 + Math.floorMod(h >>> 8, cap));
                be.m_6836_(slot, pick);
            }
        }
        h = mix(h);
        // One chest in four gets 12 to 28 coins in slot 12, just past the ten stocked slots; the
        // container must then have at least 13 slots.
        if (seedPurse && Math.floorMod(h, 4L) == 0L)
            be.m_6836_(12, new ItemStack(KenshiItems.KAT.get(), 12 + Math.floorMod(h >>> 16, 17)));
        be.m_6596_();
    }

    /**
     * Floor block for paved streets, plazas, gates, ramps and lot pads. SKELETONS and CAT_LON get
     * the same block as the default.
     */
    public static BlockState roadBlock(WorldFaction f) {
        return switch (f) {
            case UNITED_CITIES -> Blocks.f_50062_.m_49966_();
            case SHEK_KINGDOM -> Blocks.f_50652_.m_49966_();
            case TECH_HUNTERS -> Blocks.f_50470_.m_49966_();
            case ANTI_SLAVERS -> Blocks.f_220864_.m_49966_();
            case SKELETONS, CAT_LON -> Blocks.f_49994_.m_49966_();
            default -> Blocks.f_49994_.m_49966_();
        };
    }

    /**
     * The prop standing on a street cell next to a yard, or null: rare junk or crates in alleys,
     * otherwise a faction-styled prop in front of a shop's frontage, two blocks in from its corners.
     */
    @Nullable
    public static PropBlock.Type streetPropAt(CityPlan plan, CitySites.City c, int x, int z) {
        // Only town layouts carry street props, on street cells with no lot that border a yard on
        // some side.
        if (!CityLook.townLayout(c) || plan.zoneAt(x, z) != CityPlan.Zone.STREET || plan.lotAt(x, z) != null)
            return null;
        if (!isYard(plan, x + 1, z) && !isYard(plan, x - 1, z) && !isYard(plan, x, z + 1) && !isYard(plan, x, z - 1))
            return null;
        // A spatial hash from 0 to 996: cell (1, 0) gives 73856093 mod 997 = 327, and 327 % 13 =
        // 2, so an alley there has no prop.
        int h = Math.floorMod(x * 73856093 ^ z * 19349663, 997);
        if (plan.inAlley(x, z))
            return h % 13 == 0 ? (h % 2 == 0 ? PropBlock.Type.JUNK_PILE : PropBlock.Type.CRATES) : null;
        CityPlan.Lot lot = commerceFacing(plan, x, z);
        if (lot == null) return null;
        // Offset along the frontage from the lot centre: for a front on the X axis it runs in z
        // and the half-extent uses the lot's depth. A depth of 11 gives half 5, so props stand at
        // offsets ±3.
        int along = lot.front().m_122434_() == Direction.Axis.X ? z - lot.cz() : x - lot.cx();
        int half = (lot.front().m_122434_() == Direction.Axis.X ? lot.d() : lot.w()) / 2;
        if (Math.abs(along) != half - 2) return null;
        PropBlock.Type[] set;
        // Ruined walls give the poor set whatever the faction.
        if (CityLook.wall(c) == CityLook.Wall.RUIN) {
            set = POOR_PROPS;
        } else {
            set = switch (c.faction()) {
                case UNITED_CITIES, SLAVE_TRADERS, HOLY_NATION_OUTLAWS -> TRADE_PROPS;
                case SHEK_KINGDOM -> SHEK_PROPS;
                case TECH_HUNTERS, MONGREL -> TECH_PROPS;
                case HOLY_NATION -> HOLY_PROPS;
                default -> POOR_PROPS;
            };
        }
        // Adding the side bit makes the two props of a frontage take neighbouring entries;
        // floorMod keeps the index non-negative for negative hashes.
        return set[(int) Math.floorMod(lot.hash() + (along > 0 ? 1 : 0), (long) set.length)];
    }

    /** The shop or commercial building within two blocks whose front faces this cell, or null. */
    @Nullable
    private static CityPlan.Lot commerceFacing(CityPlan plan, int x, int z) {
        // In each direction the first lot met within two cells decides: if it does not face back,
        // that direction is dropped; if it does, it is returned when commercial and otherwise the
        // search ends with null.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            for (int k = 1; k <= 2; k++) {
                CityPlan.Lot l = plan.lotAt(x + d.m_122429_() * k, z + d.m_122431_() * k);
                if (l == null) continue;
                if (l.front() != d.m_122424_()) break;
                String b = l.building();
                boolean commerce = l.shop() >= 0 || b != null && (b.endsWith("_store") || b.endsWith("_works")
                        || b.endsWith("_heavy") || b.endsWith("_bar") || b.endsWith("_shop"));
                return commerce ? l : null;
            }
        }
        return null;
    }

    /**
     * TRADE_PROPS lists crates twice, so trade frontages draw crates at double weight.
     */
    private static final PropBlock.Type[] TRADE_PROPS = {PropBlock.Type.CRATES, PropBlock.Type.CONCRETE_BARRIER,
            PropBlock.Type.CRATES, PropBlock.Type.BARRELS};
    private static final PropBlock.Type[] HOLY_PROPS = {PropBlock.Type.WATER_TANK, PropBlock.Type.CRATES};
    private static final PropBlock.Type[] TECH_PROPS = {PropBlock.Type.PIPES, PropBlock.Type.CRATES};
    private static final PropBlock.Type[] SHEK_PROPS = {PropBlock.Type.CRATES, PropBlock.Type.WATER_TANK};
    private static final PropBlock.Type[] POOR_PROPS = {PropBlock.Type.JUNK_PILE, PropBlock.Type.CRATES};

    /** Facing for a street prop: away from the first neighbouring yard, else south. */
    private static Direction streetSide(CityPlan plan, int x, int z) {
        // The prop faces away from the first neighbouring yard in the horizontal plane's iteration
        // order, so it turns toward the street.
        for (Direction d : Direction.Plane.HORIZONTAL)
            if (isYard(plan, x + d.m_122429_(), z + d.m_122431_())) return d.m_122424_();
        return Direction.SOUTH;
    }

    /**
     * Block for street kerbs beside yards and for porch strips in front of paved lots.
     */
    public static BlockState roadAccent(WorldFaction f) {
        return switch (f) {
            case UNITED_CITIES -> Blocks.f_50471_.m_49966_();
            case SHEK_KINGDOM -> Blocks.f_50069_.m_49966_();
            case TECH_HUNTERS -> Blocks.f_50222_.m_49966_();
            case ANTI_SLAVERS -> Blocks.f_220843_.m_49966_();
            case SKELETONS, CAT_LON -> Blocks.f_50734_.m_49966_();
            default -> Blocks.f_50069_.m_49966_();
        };
    }

    /**
     * Skin for street, plaza and gate cells in unpaved settlements.
     */
    public static BlockState roadPath(WorldFaction f) {
        return switch (f) {
            case UNITED_CITIES -> Blocks.f_50064_.m_49966_();
            case SHEK_KINGDOM -> Blocks.f_50079_.m_49966_();
            case TECH_HUNTERS -> Blocks.f_50387_.m_49966_();
            case ANTI_SLAVERS -> Blocks.f_152481_.m_49966_();
            case SKELETONS, CAT_LON -> Blocks.f_50737_.m_49966_();
            default -> Blocks.f_50652_.m_49966_();
        };
    }
}
