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
 * Ashland obsidian rivers: thin lines of obsidian traced along Voronoi cell
 * edges (where F2 - F1 is small).
 *
 * <p>For each river column in the chunk, the feature walks down through snow
 * layers to the first other block. If that block is solid and not already
 * excluded, the snow above it is cleared and the block itself is replaced
 * with obsidian.
 */
public final class AshlandObsidianRiverFeature extends Feature<NoneFeatureConfiguration> {

    private static final double CELL_SIZE = 16.0;
    private static final double RIVER_WIDTH = 0.15;     // F2-F1 narrowness for river detection
    private static final long RIVER_SEED = 22309448639072577L;
    private static final long MIX_X = 5871781006564002453L;
    private static final long MIX_Z = 7809847782465536322L;

    public AshlandObsidianRiverFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();
        // Shifting right then left rounds down to the chunk corner, negatives included: x = -5
        // gives -16.
        int startX = (origin.m_123341_() >> 4) << 4;
        int startZ = (origin.m_123343_() >> 4) << 4;

        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        boolean placed = false;

        for (int dx = 0; dx < 16; dx++) {
            int bx = startX + dx;
            for (int dz = 0; dz < 16; dz++) {
                int bz = startZ + dz;
                if (!isRiver(bx, bz)) continue;

                // The scan below starts one under this height and skips only snow-layer blocks. It
                // stops at the first other block, or once below the minimum build height.
                int topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);

                // Walk down from topY through snow layers.
                int solidY = topY - 1;
                while (solidY >= level.m_141937_()) {
                    BlockState bs = level.m_8055_(mpos.m_122178_(bx, solidY, bz));
                    if (bs.m_60713_(Blocks.f_50125_)) { solidY--; continue; }
                    break;
                }
                if (solidY < level.m_141937_()) continue;  // nothing below

                // Only convert solid ground that isn't one of the excluded blocks.
                BlockState surface = level.m_8055_(mpos.m_122178_(bx, solidY, bz));
                // The block written below is in this list, so a column already converted is
                // skipped on any later pass.
                if (surface.m_60713_(Blocks.f_50752_) || surface.m_60713_(Blocks.f_49991_)
                    || surface.m_60713_(Blocks.f_50450_) || surface.m_60713_(Blocks.f_50080_)
                    || !surface.m_280296_()) {
                    continue;
                }

                // Clear snow above the river floor.
                for (int sy = solidY + 1; sy <= topY; sy++) {
                    mpos.m_122178_(bx, sy, bz);
                    BlockState s = level.m_8055_(mpos);
                    if (s.m_60713_(Blocks.f_50125_)) {
                        // Flag 2 sends the change to clients without triggering neighbour block
                        // updates.
                        level.m_7731_(mpos, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
                // Replace the floor block itself.
                level.m_7731_(mpos.m_122178_(bx, solidY, bz), Blocks.f_50080_.m_49966_(), 2);
                placed = true;
            }
        }
        return placed;
    }

    /** Voronoi F2-F1 < RIVER_WIDTH = inside a river. */
    private boolean isRiver(int bx, int bz) {
        // Works in cell units of 16 blocks, so RIVER_WIDTH 0.15 is a distance difference of 2.4
        // blocks.
        double cx = bx / CELL_SIZE;
        double cz = bz / CELL_SIZE;
        int fx = (int)Math.floor(cx);
        int fz = (int)Math.floor(cz);

        double f1 = Double.MAX_VALUE, f2 = Double.MAX_VALUE;
        for (int ddx = -1; ddx <= 1; ddx++) {
            for (int ddz = -1; ddz <= 1; ddz++) {
                int gcx = fx + ddx, gcz = fz + ddz;
                long h = cellHash(gcx, gcz);
                // The low 16 bits and the next 16 bits place one point inside each cell, at
                // offsets in [0, 1).
                double jx = gcx + ((h & 0xFFFFL) / 65536.0);
                double jz = gcz + (((h >>> 16) & 0xFFFFL) / 65536.0);
                double dx2 = cx - jx, dz2 = cz - jz;
                double dist = Math.sqrt(dx2 * dx2 + dz2 * dz2);
                // A new nearest point pushes the old nearest into second place.
                if (dist < f1) { f2 = f1; f1 = dist; }
                else if (dist < f2) { f2 = dist; }
            }
        }
        return (f2 - f1) < RIVER_WIDTH;
    }

    private static long cellHash(int x, int z) {
        // The result depends only on the cell coordinates and fixed constants. The river layout is
        // therefore identical in every world and continuous across chunk borders.
        long h = 0x4F425349444941L ^ ((long)x * MIX_X)
                                   ^ ((long)z * MIX_Z);
        h ^= (h >>> 30);
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return h;
    }
}
