/*
 * Fills river channels with water one chunk at a time. For each of the 256 columns in the origin's
 * chunk, it uses the seed offset and island scale of the active KenshiBiomeSource to ask
 * KenshiBiomeComputer whether the column is in a channel and in a biome that allows rivers. It
 * then fills non-solid cells from the ocean floor up to sea level.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Places river water by filling terrain channels up to sea level.
 *
 * Strategy: instead of carving, non-solid blocks from the ocean floor
 * (Heightmap.OCEAN_FLOOR_WG) up to just below sea level are filled with water.
 *
 * Only positions within a river channel (riverValue < CHANNEL_W) and
 * inside a river-capable biome are touched.
 */
public final class KenshiRiverFeature extends Feature<NoneFeatureConfiguration> {

    private static final double CHANNEL_W  = 0.088;  // channel threshold
    private static final double BANK_W     = 0.160;
    /**
     * Water goes only into rows below SEA_LEVEL, so the highest filled row is 62.
     */
    private static final int    SEA_LEVEL  = 63;

    public KenshiRiverFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // Without an active biome source there is no seed offset or island scale to evaluate
        // rivers with, so nothing is placed.
        if (bs == null) return false;

        final long seedOffset = bs.getSeedOffset();
        final int  islandScale = bs.getIslandScale();

        final WorldGenLevel level = ctx.m_159774_();
        final BlockPos origin = ctx.m_159777_();
        // Shifting right and then left by 4 rounds down to a multiple of 16, including for
        // negative values: x = -5 gives -16. The loop therefore covers the chunk that holds the
        // origin.
        final int startX = (origin.m_123341_() >> 4) << 4;
        final int startZ = (origin.m_123343_() >> 4) << 4;

        final BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        boolean placed = false;

        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                final int bx = startX + dx;
                final int bz = startZ + dz;

                final double rv = KenshiBiomeComputer.riverValue(seedOffset, islandScale, bx, bz);

                // The channel test runs before the biome lookup, and a column must pass both.
                if (rv >= CHANNEL_W) continue;

                final KenshiBiomeType biome = KenshiBiomeComputer.biomeAt(seedOffset, islandScale, bx, bz);
                if (!KenshiBiomeComputer.hasRivers(biome)) continue;

                final int floorY = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, bx, bz);
                // A column whose floor lies below m_141937_ is left untouched.
                if (floorY >= level.m_141937_()) {
                    for (int y = floorY; y < SEA_LEVEL; y++) {
                        mpos.m_122178_(bx, y, bz);
                        // Only non-solid cells become water, so the bed and banks stay in place.
                        if (!level.m_8055_(mpos).m_280296_()) {
                            level.m_7731_(mpos, Blocks.f_49990_.m_49966_(), 2);
                            placed = true;
                        }
                    }
                }
            }
        }

        // True if at least one column received water.
        return placed;
    }
}
