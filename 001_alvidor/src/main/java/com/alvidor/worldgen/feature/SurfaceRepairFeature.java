package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.mojang.serialization.Codec;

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
 * The <b>neighborhood verifier</b>. For every column of the chunk outside nearby
 * city plans, it looks up the raw biome grid; where the raw biome agrees at a
 * distance on all four sides and has a surface painter, it checks the painter's
 * rule against the column's top terrain block. If the predicted top differs from
 * what's there, it re-paints that top block and the painter's strata below it,
 * stopping at the first non-solid block or bedrock.
 */
public final class SurfaceRepairFeature extends Feature<NoneFeatureConfiguration> {

    public SurfaceRepairFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    /** A painter's biome is trusted only if the raw biome this many blocks out on each axis agrees. */
    private static final int DEEP_CHECK = 32;

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();
        // Rounds down to the chunk's corner. The arithmetic shift floors negatives too, so x=-5
        // gives -16, not 0.
        int startX = (origin.m_123341_() >> 4) << 4;
        int startZ = (origin.m_123343_() >> 4) << 4;
        long seed = level.m_7328_();

        List<CitySites.City> cities = List.of();
        // With no active biome source no cities are found, and every column stays eligible for
        // repainting.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs != null) {
            KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
            // Cities are looked up once per chunk, from its centre block. The world seed is used
            // only here; the raw biome grid below is sampled with seed 0 and ISLAND_SCALE.
            cities = CitySites.nearby(seed, startX + 8, startZ + 8, tdf);
        }
        List<CityPlan> plans = cities.isEmpty() ? List.of()
                : cities.stream().map(c -> CityPlan.of(c, seed)).toList();

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean changed = false;

        for (int dx = 0; dx < 16; dx++) {
            int bx = startX + dx;
            for (int dz = 0; dz < 16; dz++) {
                int bz = startZ + dz;
                boolean inCity = false;
                for (CityPlan plan : plans) { if (plan.touches(bx, bz)) { inCity = true; break; } }
                if (inCity) continue;

                KenshiBiomeType rawSelf = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, bx, bz);
                // All four probes 32 blocks out must match. Columns within 32 blocks of a biome
                // border are therefore left alone, even when their own biome has a painter.
                if (KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, bx + DEEP_CHECK, bz) != rawSelf
                 || KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, bx - DEEP_CHECK, bz) != rawSelf
                 || KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, bx, bz + DEEP_CHECK) != rawSelf
                 || KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, bx, bz - DEEP_CHECK) != rawSelf) continue;
                KenshiSurfaceFeature painter = KenshiSurfaceFeature.PAINTERS.get(rawSelf);
                if (painter == null) continue;

                // Starts at the heightmap's top block and walks down until isTerrain accepts one.
                // Reaching minY means no terrain, and the column is skipped.
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz) - 1;
                int minY = level.m_141937_();
                while (y > minY) {
                    mp.m_122178_(bx, y, bz);
                    if (KenshiSurfaceFeature.isTerrain(level.m_8055_(mp))) break;
                    y--;
                }
                if (y <= minY) continue;
                mp.m_122178_(bx, y, bz);
                BlockState actual = level.m_8055_(mp);
                // re-paints solid ground only, never bedrock.
                if (!actual.m_280296_() || actual.m_60713_(Blocks.f_50752_)) continue;

                BlockState expected = painter.pickSurface(bx, y, bz);
                // A null from pickSurface opts the painter out of repair. States are compared by
                // identity; a column whose top already matches is left untouched, strata included.
                if (expected == null || actual == expected) continue;
                level.m_7731_(mp, expected, 2);
                changed = true;
                // also fix the sub-surface strata
                int depth = painter.subsurfaceDepth();
                // Strata run from depth 1 to subsurfaceDepth under the new top, each computed from
                // the expected top. They end early at minY, a non-solid block or bedrock, so caves
                // are never filled.
                for (int sd = 1; sd <= depth; sd++) {
                    int by = y - sd;
                    if (by < minY) break;
                    mp.m_122178_(bx, by, bz);
                    BlockState b = level.m_8055_(mp);
                    if (!b.m_280296_() || b.m_60713_(Blocks.f_50752_)) break; // stop at non-solid blocks or bedrock
                    level.m_7731_(mp, painter.strata(expected, sd, bx, by, bz), 2);
                }
            }
        }
        // True only if at least one top block was replaced.
        return changed;
    }
}
