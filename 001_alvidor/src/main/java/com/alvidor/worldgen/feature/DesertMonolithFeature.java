/*
 * Raises one tapering spire, sometimes with a smaller companion, on accepted ground. The placement
 * hook checks the block under the heightmap top with isValidBase. buildSpire then stacks shrinking
 * discs and asks pickBlock for each cell, whose choice depends only on the cell's offset within
 * the spire through columnHash.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class DesertMonolithFeature extends Feature<NoneFeatureConfiguration> {

    private static final long MONO_SEED = 0x4D4F4E4F4C495448L;

    public DesertMonolithFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        BlockPos origin = context.m_159777_();
        RandomSource random = context.m_225041_();

        int bx = origin.m_123341_();
        int bz = origin.m_123343_();
        int topY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
        BlockState ground = level.m_8055_(new BlockPos(bx, topY - 1, bz));
        // Only the first spire's ground is checked; the second spire uses its own heightmap top
        // without this test.
        if (!isValidBase(ground)) return false;

        int height = 10 + random.m_188503_(12);
        int baseRadius = 1 + random.m_188503_(2);
        buildSpire(level, random, new BlockPos(bx, topY, bz), height, baseRadius);

        // The second spire sits a few blocks away, is shorter, and is no wider than the first,
        // with radius never below 1; if h2 comes out below 4, buildSpire writes nothing.
        if (random.m_188503_(10) < 3) {
            int ox = bx + random.m_188503_(9) - 4;
            int oz = bz + random.m_188503_(9) - 4;
            int oy = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, ox, oz);
            int h2 = height - 3 - random.m_188503_(5);
            int r2 = Math.max(1, baseRadius - 1);
            buildSpire(level, random, new BlockPos(ox, oy, oz), h2, r2);
        }
        // Returns true once the base is accepted, even if every target cell was already occupied
        // and nothing was written.
        return true;
    }

    private void buildSpire(WorldGenLevel level, RandomSource random,
                             BlockPos base, int height, int baseRadius) {
        // Skips short spires, which also keeps height - 1 below from being zero.
        if (height < 4) return;
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy < height; dy++) {
            // The radius tapers linearly to 15% of baseRadius at the top, and adding 0.55 before
            // truncating rounds slightly up. With baseRadius 2, dy 0 gives radius 2, and at the
            // top row 0.3 + 0.55 truncates to 0, a single block.
            float t = (float) dy / (height - 1);
            float fRadius = baseRadius * (1.0f - t * 0.85f);
            int iRadius = Math.max(0, (int) (fRadius + 0.55f));
            for (int dx = -iRadius; dx <= iRadius; dx++) {
                for (int dz = -iRadius; dz <= iRadius; dz++) {
                    // Keeps cells inside a circle; with iRadius 1 the diagonals (distance² 2 >
                    // 1.5) are cut, leaving a plus shape.
                    if (dx * dx + dz * dz > iRadius * iRadius + 0.5f) continue;
                    mpos.m_122178_(base.m_123341_() + dx, base.m_123342_() + dy, base.m_123343_() + dz);
                    BlockState current = level.m_8055_(mpos);
                    // Writes only into air or the two block types that isValidBase also accepts,
                    // so any other existing block stays and cuts into the spire.
                    if (current.m_60795_() || current.m_60734_() == Blocks.f_49992_
                            || current.m_60734_() == Blocks.f_49993_) {
                        level.m_7731_(mpos, pickBlock(dx, dy, dz, height), 2);
                    }
                }
            }
        }
    }

    private static BlockState pickBlock(int dx, int dy, int dz, int totalHeight) {
        // Smooth or chiseled sandstone cap at the top
        if (dy >= totalHeight - 2) {
            // Both cap and body hash only the offsets dx, dy and dz, not the world position, so
            // two spires of the same size get identical block patterns.
            return (columnHash(dx * 1009L + dy * 7919L + dz * 3517L) & 1L) == 0L
                    ? Blocks.f_50471_.m_49966_()
                    : Blocks.f_50063_.m_49966_();
        }
        // Sandstone body, mixed per block by hash
        int roll = (int)(columnHash(dx * 1009L + dy * 7919L + dz * 3517L) & 0x7F);
        // roll comes from the low seven bits (0–127): 10/128 of body cells get the first state,
        // 20/128 the second, and the remaining 98/128 the last.
        if (roll < 10) return Blocks.f_50394_.m_49966_();      // red sandstone
        if (roll < 30) return Blocks.f_50064_.m_49966_();      // cut sandstone
        return Blocks.f_50062_.m_49966_();                      // base sandstone
    }

    private static boolean isValidBase(BlockState state) {
        Block b = state.m_60734_();
        return b == Blocks.f_49992_ || b == Blocks.f_50062_ || b == Blocks.f_49993_
                || b == Blocks.f_50394_ || b == Blocks.f_50069_ || b == Blocks.f_49994_;
    }

    /**
     * Mixes the seeded offset key through xor-shift and multiply rounds so that neighbouring
     * offsets give unrelated low bits.
     */
    private static long columnHash(long v) {
        long h = MONO_SEED ^ (v * 5871781006564002453L);
        h ^= h >>> 30; h *= -4658895280553007687L;
        h ^= h >>> 27; h *= -7723592293110705685L;
        h ^= h >>> 31;
        return h;
    }
}
