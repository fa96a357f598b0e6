package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Settlement cleanup inside the footprints of nearby cities. For every column of the chunk:
 * <ul>
 * <li><b>Hazard removal:</b> inside the city (any zone but OUT), fluids and hazard blocks
 * from 6 below to 25 above the local ground are replaced: stone at or below the ground, the
 * faction wall block in wall and tower zones, air elsewhere.
 * <li><b>Tree removal:</b> inside the territory, logs and leaves are cleared up to the column
 * top; lots keep everything up to 16 blocks above the base height. Where trees were removed
 * outside lots and yards, dirt just under the ground is turned into stone.
 * </ul>
 */
public final class CityCleanupFeature extends Feature<NoneFeatureConfiguration> {

    public CityCleanupFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Without the continents mode or an active biome source there is no city layout to read,
        // so the feature places nothing.
        if (!KenshiBiomeComputer.isContinents()) return false;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return false;
        WorldGenLevel level = ctx.m_159774_();
        long seed = level.m_7328_();
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(),
                bs.getIslandScale());
        // Snaps to the chunk's minimum corner, flooring for negatives as well: x 37 gives 32 and x
        // -5 gives -16. City sites are then looked up around the chunk centre at startX + 8.
        int startX = (ctx.m_159777_().m_123341_() >> 4) << 4;
        int startZ = (ctx.m_159777_().m_123343_() >> 4) << 4;
        List<CitySites.City> cities = CitySites.nearby(seed, startX + 8, startZ + 8, tdf);
        if (cities.isEmpty()) return false;

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        int clearUp = 25;

        // Each nearby city is handled in turn, so a column covered by two plans is cleaned once
        // per plan.
        for (CitySites.City c : cities) {
            CityPlan plan = CityPlan.of(c, seed);
            // Base height of the city; the plan's relief is added per column.
            int baseY = c.flatY();
            for (int dx = 0; dx < 16; dx++) {
                int bx = startX + dx;
                for (int dz = 0; dz < 16; dz++) {
                    int bz = startZ + dz;
                    CityPlan.Zone zone = plan.zoneAt(bx, bz);
                    // gy follows the plan relief, while the tree scan below starts from the flat
                    // baseY.
                    int gy = baseY + plan.relief(bx, bz);

                    // Replace fluids and hazard blocks around the ground level of the city.
                    if (zone != CityPlan.Zone.OUT) {
                        // Scans 32 blocks per column, from 6 under the ground to 25 over it.
                        for (int y = gy - 6; y <= gy + clearUp; y++) {
                            mp.m_122178_(bx, y, bz);
                            BlockState st = level.m_8055_(mp);
                            boolean hazard = !st.m_60819_().m_76178_()
                                    || st.m_60713_(Blocks.f_50083_) || st.m_60713_(Blocks.f_50450_);
                            if (hazard) {
                                // Solid ground below, wall material in wall/tower zones, air above.
                                boolean solidZone = zone == CityPlan.Zone.WALL
                                        || zone == CityPlan.Zone.TOWER;
                                // At or below gy the hazard becomes solid ground, so the surface
                                // is not left with holes.
                                level.m_7731_(mp, y <= gy
                                        ? Blocks.f_50069_.m_49966_()
                                        : (solidZone
                                            ? CityWallFeature.wallBlock(c.faction())
                                            : Blocks.f_50016_.m_49966_()), 2);
                                placed = true;
                            }
                        }
                    }

                    if (!plan.inTerritory(bx, bz)) continue;

                    // Remove logs and leaves from the column up to its top.
                    boolean inLot = plan.lotAt(bx, bz) != null;
                    // The heightmap value is one above the topmost block, hence the -1.
                    int colTop = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz) - 1;
                    // The scan reaches at least baseY + 24 even where the column top is lower.
                    int treeTop = Math.max(baseY + 24, colTop);
                    boolean sawTree = false;
                    for (int y = baseY - 6; y <= treeTop; y++) {
                        // Inside lots, only clear above 16 blocks over the base height.
                        if (inLot && y <= baseY + 16) continue;
                        mp.m_122178_(bx, y, bz);
                        BlockState st = level.m_8055_(mp);
                        if (st.m_204336_(BlockTags.f_13106_) || st.m_204336_(BlockTags.f_13035_)) {
                            level.m_7731_(mp, Blocks.f_50016_.m_49966_(), 2);
                            placed = true;
                            sawTree = true;
                        }
                    }

                    // Where a tree was removed outside lots and yards, turn the dirt just
                    // below the ground into stone.
                    if (sawTree && zone != CityPlan.Zone.OUT && zone != CityPlan.Zone.YARD
                            && !inLot) {
                        // Four blocks, gy - 3 through gy. Only blocks matching the tag are
                        // converted.
                        for (int y = gy - 3; y <= gy; y++) {
                            mp.m_122178_(bx, y, bz);
                            BlockState st = level.m_8055_(mp);
                            if (st.m_204336_(BlockTags.f_144274_)) {
                                level.m_7731_(mp, Blocks.f_50069_.m_49966_(), 2);
                                placed = true;
                            }
                        }
                    }
                }
            }
        }
        // True only if at least one block was changed by any of the passes.
        return placed;
    }
}
