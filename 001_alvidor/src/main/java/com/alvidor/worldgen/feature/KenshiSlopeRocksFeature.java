/*
 * Places one- or two-block rock stacks on steep columns of the chunk that contains the placement
 * origin. It first samples an 18 × 18 grid of MOTION_BLOCKING_NO_LEAVES heights, covering the
 * chunk plus a one-block ring around it. For each of the 256 columns it then compares the column's
 * height with its four direct neighbours. Columns that differ from some neighbour by at least 4
 * are filtered by KenshiBiomeComputer.cellHash, and bits of the same hash also choose the stack
 * height and block type.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Scatters small rock formations on slopes within the current chunk. */
public final class KenshiSlopeRocksFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Mixed with the column coordinates in cellHash, so every per-column choice below comes from a
     * single hash value.
     */
    private static final long SEED = 6002259609774932811L;

    public KenshiSlopeRocksFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();

        // The shift pair rounds down to the chunk's lower corner, negatives included: x = -5 gives
        // (-5 >> 4) << 4 = -16, not 0.
        int startX = (origin.m_123341_() >> 4) << 4;
        int startZ = (origin.m_123343_() >> 4) << 4;

        // Pre-load heights for a 16x16 grid + 1-block border
        int[][] heights = new int[18][18];
        // Index i maps to world coordinate startX + i - 1. Indices 0 and 17 are the neighbouring
        // chunks' edge columns, so the neighbour lookups below stay inside the array.
        for (int x = 0; x < 18; x++) {
            for (int z = 0; z < 18; z++) {
                heights[x][z] = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        startX + x - 1, startZ + z - 1);
            }
        }

        boolean placed = false;
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int bx = startX + dx;
                int bz = startZ + dz;

                // Check slope: max height difference to any neighbour
                int centre = heights[dx + 1][dz + 1];
                int maxDiff = 0;
                // Example: centre 70 with neighbours 68, 71, 74, 70 gives diffs 2, 1, 4, 0, so
                // maxDiff is 4 and the column counts as a slope; diagonals are never compared.
                maxDiff = Math.max(maxDiff, Math.abs(centre - heights[dx][dz + 1]));
                maxDiff = Math.max(maxDiff, Math.abs(centre - heights[dx + 2][dz + 1]));
                maxDiff = Math.max(maxDiff, Math.abs(centre - heights[dx + 1][dz]));
                maxDiff = Math.max(maxDiff, Math.abs(centre - heights[dx + 1][dz + 2]));

                if (maxDiff < 4) continue;

                // Hash-gate ~22 % of qualifying slope columns
                long h = KenshiBiomeComputer.cellHash(SEED, bx, bz);
                // A column passes when the low 16 bits are at most 14336, which is 14337 of 65536
                // values, about 21.9 % if those bits are evenly spread.
                if ((h & 0xFFFFL) > 14336L) continue;

                int rockHeight = 1 + (int)((h >> 16) & 1L); // 1 or 2 blocks tall
                // Bits 20–21 pick the block, separately from the gate bits and height bit.
                // f_152497_ is used only when both bits are 0, which is one pattern in four.
                BlockState rockBlock = ((h >> 20) & 3L) == 0L
                        ? Blocks.f_152497_.m_49966_()
                        : Blocks.f_50069_.m_49966_();

                // The stack starts at the heightmap value itself and goes up. A cell failing
                // m_60795_ is skipped but the loop continues, so a two-high stack can end up with
                // only its upper block.
                for (int ry = 0; ry < rockHeight; ry++) {
                    mpos.m_122178_(bx, centre + ry, bz);
                    if (level.m_8055_(mpos).m_60795_()) {
                        level.m_7731_(mpos, rockBlock, 2);
                        placed = true;
                    }
                }
            }
        }
        // True as soon as any single block was set anywhere in the chunk.
        return placed;
    }
}
