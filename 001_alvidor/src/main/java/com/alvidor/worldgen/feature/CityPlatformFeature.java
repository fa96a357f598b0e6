package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Town terrain platform. For every column near a town, it fills with stone or carves to air
 * up to the platform ground height given by {@link CityPlan#platformGroundY} over all nearby
 * towns (never below sea level + 1), shifted by the moat offset of the nearest town. Close to
 * the town it also backs the deck with a stone foundation and clears the space above it, and
 * moat columns below sea level are flooded.
 */
public final class CityPlatformFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState WATER = Blocks.f_49990_.m_49966_();
    private static final int SEA = 63;
    // Depth of the solid column filled under the deck.
    private static final int FOUNDATION_DEPTH = 8;
    private static final int TALUS_EXTRA = 44;

    public CityPlatformFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Without the continents mode or an active biome source there is nothing to level, so the
        // feature places nothing.
        if (!KenshiBiomeComputer.isContinents()) return false;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return false;
        WorldGenLevel level = ctx.m_159774_();
        long seed = level.m_7328_();
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(),
                bs.getIslandScale());
        int startX = (ctx.m_159777_().m_123341_() >> 4) << 4;
        int startZ = (ctx.m_159777_().m_123343_() >> 4) << 4;
        List<CitySites.City> cities = new ArrayList<>();
        // Only towns get a platform. Other sites are skipped.
        for (CitySites.City c : CitySites.nearby(seed, startX + 8, startZ + 8, tdf)) {
            if (c.town()) cities.add(c);
        }
        if (cities.isEmpty()) return false;
        CityPlan[] plans = new CityPlan[cities.size()];
        // plans[i] belongs to cities.get(i). List order decides ties in the moat lookup below.
        for (int i = 0; i < cities.size(); i++) plans[i] = CityPlan.of(cities.get(i), seed);

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int dx = 0; dx < 16; dx++) {
            int bx = startX + dx;
            for (int dz = 0; dz < 16; dz++) {
                int bz = startZ + dz;
                // distance to the nearest town
                int bestD = Integer.MAX_VALUE;
                for (CityPlan p : plans) {
                    bestD = Math.min(bestD, p.distOut(bx, bz));
                }
                int fullMargin = 52;
                // Columns 52 or more blocks from every town are left untouched.
                if (bestD < fullMargin) {
                    int terrainY = tdf.surfaceHeightAt(bx, bz);
                    int py = CityPlan.platformGroundY(Arrays.asList(plans), bx, bz, terrainY);
                    if (py < SEA + 1) py = SEA + 1; // keep the deck above the water
                    // Apply the moat offset of the nearest town; a negative offset marks a moat.
                    boolean moat = false;
                    // The sea clamp runs before this, so a moat can still end below SEA + 1. For
                    // example, ground 58 is raised to 64, then an offset of -3 gives 61. On equal
                    // distance the first plan in list order wins.
                    for (CityPlan p : plans) {
                        if (p.distOut(bx, bz) == bestD) {
                            int off = p.moatOffset(bx, bz);
                            py += off;
                            moat = off < 0;
                            break;
                        }
                    }

                    // The ocean-floor heightmap skips fluids, so curTop is the top solid block and
                    // water above it is not counted.
                    int curTop = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, bx, bz) - 1;
                    // Fills up or carves down to py. curTop 60 with py 64 puts stone at 61 to 64.
                    // curTop 70 with py 64 clears 65 to 70.
                    if (py > curTop) {
                        for (int y = curTop + 1; y <= py; y++) {
                            mp.m_122178_(bx, y, bz);
                            level.m_7731_(mp, STONE, 2);
                        }
                    } else if (py < curTop) {
                        for (int y = py + 1; y <= curTop; y++) {
                            mp.m_122178_(bx, y, bz);
                            level.m_7731_(mp, AIR, 2);
                        }
                    }

                    // Foundation: fill air and fluids under the deck with stone.
                    if (bestD <= 8) {
                        // Works down from py through at most FOUNDATION_DEPTH blocks, never lower
                        // than two above the world's minimum height.
                        for (int y = py; y > py - FOUNDATION_DEPTH
                                && y > level.m_141937_() + 1; y--) {
                            mp.m_122178_(bx, y, bz);
                            BlockState under = level.m_8055_(mp);
                            if (under.m_60795_() || !under.m_60819_().m_76178_()) {
                                level.m_7731_(mp, STONE, 2);
                            }
                        }
                    }

                    // Clear the space above the deck: water up to sea level, air above.
                    if (bestD <= 8) {
                        int clearUp = 25;
                        // Only positions that are not empty are rewritten. Empty ones are left for
                        // the moat flood below.
                        for (int y = py + 1; y <= py + clearUp; y++) {
                            mp.m_122178_(bx, y, bz);
                            BlockState existing = level.m_8055_(mp);
                            if (!existing.m_60795_()) {
                                level.m_7731_(mp, y <= SEA ? WATER : AIR, 2);
                            }
                        }
                    }

                    // Flood moat columns that lie below sea level.
                    if (moat && py < SEA) {
                        for (int y = py + 1; y <= SEA; y++) {
                            mp.m_122178_(bx, y, bz);
                            if (level.m_8055_(mp).m_60795_()) {
                                level.m_7731_(mp, WATER, 2);
                            }
                        }
                    }

                    // Set for every column within the margin, even when no block changed.
                    placed = true;
                }
            }
        }
        return placed;
    }
}
