/*
 * Scatters a small cluster of short pillars around the feature origin. The place method checks the
 * block under the origin's surface, then rolls a count, a spread and a height for each pillar from
 * the context random. It hands each pillar to buildPillar, which fills only air cells with blocks
 * from pickPillarBlock. Below the top, the block choice comes from pillarHash, a fixed mix of the
 * cell coordinates, so the same cell gets the same block whatever the random stream does.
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

/**
 * 骷髅荒地的尖柱特征群
 *
 * 当起点地面方块有效时，在周围地表上散布一组短柱。
 *
 * 生成逻辑：
 *   - 柱的数量为 3-8 根，散布半径为 5-9 格
 *   - 每根柱高 2-6 格，只填充空气方块
 *   - 顶端方块固定，其余方块按坐标哈希选择
 */
public final class DeadlandsBoneSpireFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * XORed into the scaled input in pillarHash, so changing it reshuffles the block pattern of
     * every pillar.
     */
    private static final long PILLAR_SEED = 0x414E4349454E5400L;

    public DeadlandsBoneSpireFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();
        RandomSource random = ctx.m_225041_();

        int bx = origin.m_123341_();
        int bz = origin.m_123343_();

        // 确定地表高度
        int topY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
        // WORLD_SURFACE_WG gives the first free y above the column, so topY - 1 is the highest
        // placed block.
        BlockState ground = level.m_8055_(new BlockPos(bx, topY - 1, bz));
        if (!isValidGround(ground)) return false;

        // 尖柱数量：3-8 根
        int count = 3 + random.m_188503_(6);
        int spread = 5 + random.m_188503_(5); // 尖柱散布半径 5-9

        for (int i = 0; i < count; i++) {
            // nextInt(spread * 2 + 1) - spread gives an offset from -spread to spread. With spread
            // 5 that is nextInt(11) - 5, from -5 to 5. Only the origin's ground passes through
            // isValidGround.
            int ox = bx + random.m_188503_(spread * 2 + 1) - spread;
            int oz = bz + random.m_188503_(spread * 2 + 1) - spread;
            // Each pillar starts at the surface height of its own column, so its base sits on
            // whatever block tops that column.
            int oy = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, ox, oz);

            // 柱高 2-6
            int h = 2 + random.m_188503_(5);
            buildPillar(level, new BlockPos(ox, oy, oz), h, random);
        }

        // Returns true once the ground check passes, even when every pillar cell was non-air and
        // nothing was placed.
        return true;
    }

    /**
     * 构建单根尖柱
     */
    private static void buildPillar(WorldGenLevel level, BlockPos base, int height,
                                     RandomSource random) {
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy < height; dy++) {
            mpos.m_122178_(base.m_123341_(), base.m_123342_() + dy, base.m_123343_());
            // Non-air cells are skipped but the loop goes on, so a pillar can have gaps where it
            // meets existing blocks.
            if (level.m_8055_(mpos).m_60795_()) {
                // 根据高度位置选择方块
                level.m_7731_(mpos, pickPillarBlock(base.m_123341_(), dy, base.m_123343_(), height),
                        2);
            }
        }
    }

    /**
     * 根据高度位置选择柱的方块
     *
     *  - 顶端：固定方块
     *  - 其余：按坐标哈希在四种方块中选择
     */
    private static BlockState pickPillarBlock(int x, int dy, int z, int totalHeight) {
        // dy is zero-based, so with height 4 the cap sits at dy 3.
        if (dy >= totalHeight - 1) {
            return Blocks.f_50075_.m_49966_(); // 顶端
        }

        // The low 8 bits of the hash give a roll from 0 to 255. Of those 256 values, 51 pick the
        // first block, 51 the second, 98 the third and the remaining 56 the fourth. dy is part of
        // the hash input, so blocks vary up the column.
        int roll = (int) (pillarHash(x * 1009L + dy * 7919L + z * 3517L) & 0xFF);
        if (roll < 51) {
            return Blocks.f_50734_.m_49966_();
        } else if (roll < 102) {
            return Blocks.f_152593_.m_49966_();
        } else if (roll < 200) {
            return Blocks.f_152555_.m_49966_();
        }
        return Blocks.f_50730_.m_49966_();
    }

    /**
     * 判断方块是否适合作为尖柱的基座地面
     */
    private static boolean isValidGround(BlockState state) {
        Block b = state.m_60734_();
        return b == Blocks.f_50069_
                || b == Blocks.f_49994_
                || b == Blocks.f_50493_
                || b == Blocks.f_50137_
                || b == Blocks.f_50730_
                || b == Blocks.f_50652_
                || b == Blocks.f_50440_
                || b == Blocks.f_50546_;
    }

    /**
     * A SplitMix64-style finalizer: xor-shift and multiply rounds spread each input bit across the
     * 64-bit result. Java long multiplication wraps on overflow, and this mixing relies on that
     * wrapping.
     */
    private static long pillarHash(long v) {
        long h = PILLAR_SEED ^ (v * 5871781006564002453L);
        h ^= (h >>> 30);
        h *= 0xBF58_476D_1CE4_E5B9L;
        h ^= (h >>> 27);
        h *= 0x94D0_49BB_1331_11EBL;
        h ^= (h >>> 31);
        return h;
    }
}
