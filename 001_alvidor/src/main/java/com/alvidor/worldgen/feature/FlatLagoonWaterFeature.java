/*
 * Reworks each of the 16×16 columns of the chunk whose top block lies at or below y 63. A
 * three-octave value noise, sampled at block coordinates divided by 80, splits these columns:
 * above 0.5 the top two solid, non-bedrock blocks become water; otherwise the top block turns to
 * sand unless it is already sand, sandstone, bedrock or water. The noise helpers are static
 * functions of seed and coordinates only, so the same position always gets the same result.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Lagoon water for columns whose top solid block is at or below sea level: where the noise is
 * high the top two blocks become water, elsewhere the top block is covered with sand.
 */
public final class FlatLagoonWaterFeature extends Feature<NoneFeatureConfiguration> {

    private static final long LAG_SEED = 5494751426327238400L;
    /**
     * Noise coordinates are block coordinates divided by this, so one noise cell spans 80 blocks
     * and the water forms broad patches.
     */
    private static final double SCALE = 80.0;

    public FlatLagoonWaterFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();
        // Shifting right then left by 4 rounds down to a multiple of 16, also for negatives: x =
        // -5 gives -16, the chunk's minimum corner.
        int startX = (origin.m_123341_() >> 4) << 4;
        int startZ = (origin.m_123343_() >> 4) << 4;
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        boolean placed = false;

        for (int dx = 0; dx < 16; dx++) {
            int bx = startX + dx;
            for (int dz = 0; dz < 16; dz++) {
                int bz = startZ + dz;
                int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
                // The heightmap value is one above the top block, so 1 is subtracted to address
                // that block itself.
                int solidY = surfaceY - 1;
                if (solidY > 63 || solidY < level.m_141937_()) continue;

                double n = fbm(LAG_SEED, bx / SCALE, bz / SCALE, 3);
                if (n > 0.5) {
                    // Flood the top two blocks, unless the column is already water
                    BlockState surface = level.m_8055_(new BlockPos(bx, solidY, bz));
                    if (surface.m_280296_() && !surface.m_60713_(Blocks.f_50752_) && !surface.m_60713_(Blocks.f_49990_)) {
                        for (int d = 0; d < 2; d++) {
                            mpos.m_122178_(bx, solidY - d, bz);
                            BlockState cur = level.m_8055_(mpos);
                            if (cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_)) {
                                level.m_7731_(mpos, Blocks.f_49990_.m_49966_(), 2);
                            }
                        }
                        // Set once the top block passes the check; that block then passes the
                        // loop's test at d = 0 too, while the block below may still be kept.
                        placed = true;
                    }
                } else {
                    // Cover the bed with sand
                    mpos.m_122178_(bx, solidY, bz);
                    BlockState cur = level.m_8055_(mpos);
                    // Existing sand and sandstone are skipped, so placed only reports columns that
                    // actually changed.
                    if (cur.m_280296_() && !cur.m_60713_(Blocks.f_49992_) && !cur.m_60713_(Blocks.f_50062_)
                            && !cur.m_60713_(Blocks.f_50752_) && !cur.m_60713_(Blocks.f_49990_)) {
                        level.m_7731_(mpos, Blocks.f_49992_.m_49966_(), 2);
                        placed = true;
                    }
                }
            }
        }
        return placed;
    }

    // --- noise ---

    private static double fbm(long seed, double x, double z, int octaves) {
        // Amplitude halves from 0.5 per octave while frequency grows by 2.13, so three octaves
        // with valueNoise in 0..1 add at most 0.5 + 0.25 + 0.125 = 0.875.
        double value = 0.0, amp = 0.5, freq = 1.0;
        for (int i = 0; i < octaves; i++) {
            // Adding i times a fixed step gives each octave its own seed, so the octaves are not
            // scaled copies of one another.
            value += valueNoise(seed + i * 0x6C62272EL, x * freq, z * freq) * amp;
            amp *= 0.5;
            freq *= 2.13;
        }
        return value;
    }

    private static double valueNoise(long seed, double x, double z) {
        int ix = (int) Math.floor(x);
        int iz = (int) Math.floor(z);
        double fx = x - ix, fz = z - iz;
        // Quintic fade 6t^5 - 15t^4 + 10t^3 keeps 0 at 0 and 1 at 1 with zero slope at both ends,
        // so blends meet smoothly at cell edges; t = 0.5 stays 0.5.
        fx = fx * fx * fx * (fx * (fx * 6 - 15) + 10);
        fz = fz * fz * fz * (fz * (fz * 6 - 15) + 10);
        double v00 = cellHash(seed, ix, iz), v10 = cellHash(seed, ix + 1, iz);
        double v01 = cellHash(seed, ix, iz + 1), v11 = cellHash(seed, ix + 1, iz + 1);
        // Each corner hash is divided by Long.MAX_VALUE to bring it into 0..1 before the four
        // corners are blended by fx and fz.
        long M = Long.MAX_VALUE;
        return v00 / M * (1 - fx) * (1 - fz) + v10 / M * fx * (1 - fz)
                + v01 / M * (1 - fx) * fz + v11 / M * fx * fz;
    }

    private static double cellHash(long seed, int x, int z) {
        // The cell coordinates are mixed into the seed with large multipliers, then the shift and
        // multiply rounds scramble the bits so that neighbouring cells get unrelated values.
        long h = seed ^ (x * 5871781006564002453L) ^ (z * 7809847782465536322L);
        h ^= h >>> 30;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return Math.abs(h);
    }
}
