/*
 * Places a sea-stack landmark on low sea floor and sometimes a smaller companion nearby. Each
 * stack is a tapering column of discs filled from the floor up to a chosen top height. Block types
 * come from a hash of the offsets inside the stack, not from world position, so two stacks of
 * equal height get the same layout of block types.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Leviathan coast landmark: tapering sea stacks rising from the shallow sea floor, sometimes with a smaller companion. */
public final class LeviathanCoastSeaStackFeature extends Feature<NoneFeatureConfiguration> {

    private static final long STACK_SEED = 0x534541535441434BL;
    private static final int SEA_LEVEL = 63;

    public LeviathanCoastSeaStackFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();
        RandomSource random = ctx.m_225041_();
        int bx = origin.m_123341_(), bz = origin.m_123343_();
        int floorY = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, bx, bz);
        // The floor must be at most four blocks above sea level, that is no higher than 67. Higher
        // floors place nothing.
        if (floorY > SEA_LEVEL + 4) return false;

        // The stack runs from the sea floor to a top well above the water line.
        int aboveWater = 8 + random.m_188503_(13);
        // With aboveWater between 8 and 20, the top lands at a height from 71 to 83, whatever the
        // floor depth.
        int stackTopY = SEA_LEVEL + aboveWater;
        int baseRadius = 1 + random.m_188503_(2);
        buildStack(level, new BlockPos(bx, floorY, bz), stackTopY, baseRadius);

        // Adds the companion about 4 times in 10, offset by up to 4 blocks on each axis. Its top
        // is 66 to 74, its radius is 1, and it is built only if its own floor passes the same
        // height check.
        if (random.m_188503_(10) < 4) {
            int ox = bx + random.m_188503_(9) - 4;
            int oz = bz + random.m_188503_(9) - 4;
            int oFloor = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, ox, oz);
            if (oFloor <= SEA_LEVEL + 4) {
                int oTop = SEA_LEVEL + 3 + random.m_188503_(9);
                buildStack(level, new BlockPos(ox, oFloor, oz), oTop, 1);
            }
        }
        // Returns true even when buildStack skipped a short stack or found every cell occupied.
        return true;
    }

    private void buildStack(WorldGenLevel level, BlockPos base, int topY, int baseRadius) {
        int height = topY - base.m_123342_();
        // This guard drops stacks under four blocks tall, for example floor 60 with top 63. It
        // also keeps height-1 at 3 or more, so the division below is never by zero.
        if (height < 4) return;
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy < height; dy++) {
            // t runs from 0 on the base row to exactly 1 on the top row.
            float t = (float) dy / (height - 1);
            float fRadius = baseRadius * (1f - t * 0.8f);
            // The radius shrinks to 20% at the top, and adding 0.55 rounds it. For baseRadius 2,
            // the base is 2.55, giving 2, and the top is 0.95, giving 0. For baseRadius 1, the
            // column drops to a single block once t passes about 0.69.
            int iRadius = Math.max(0, (int) (fRadius + 0.55f));
            for (int dx = -iRadius; dx <= iRadius; dx++) {
                for (int dz = -iRadius; dz <= iRadius; dz++) {
                    // The extra 0.5 keeps the disc round. At radius 2, (2,1) gives 5, which is
                    // greater than 4.5 and is skipped, so the disc has 13 cells.
                    if (dx * dx + dz * dz > iRadius * iRadius + 0.5f) continue;
                    mpos.m_122178_(base.m_123341_() + dx, base.m_123342_() + dy, base.m_123343_() + dz);
                    BlockState cur = level.m_8055_(mpos);
                    // Only air and the three listed block types are replaced. Any other existing
                    // block stays, and the stack forms around it.
                    if (cur.m_60795_() || cur.m_60734_() == Blocks.f_49990_
                            || cur.m_60734_() == Blocks.f_49994_ || cur.m_60734_() == Blocks.f_49992_) {
                        level.m_7731_(mpos, pickBlock(dx, dy, dz, height), 2);
                    }
                }
            }
        }
    }

    private static BlockState pickBlock(int dx, int dy, int dz, int totalHeight) {
        if (dy >= totalHeight - 2) {
            // The top two rows choose between two states by the hash's lowest bit.
            return (columnHash(dx * 1009L + dy * 7919L + dz * 3517L) & 1L) == 0L
                    ? Blocks.f_50470_.m_49966_() : Blocks.f_50652_.m_49966_();
        }
        // The low 7 bits give 0..127. The first four states take 8, 12, 10 and 8 of those 128
        // values, and the last takes the remaining 90.
        int roll = (int) (columnHash(dx * 1009L + dy * 7919L + dz * 3517L) & 0x7FL);
        if (roll < 8) return Blocks.f_49994_.m_49966_();
        if (roll < 20) return Blocks.f_50334_.m_49966_();
        if (roll < 30) return Blocks.f_50228_.m_49966_();
        if (roll < 38) return Blocks.f_152497_.m_49966_();
        return Blocks.f_50069_.m_49966_();
    }

    private static long columnHash(long v) {
        // Xor-shift and multiply steps spread every input bit across the result, so neighbouring
        // offsets give unrelated values.
        long h = STACK_SEED ^ (v * 5871781006564002453L);
        h ^= h >>> 30; h *= -4658895280553007687L;
        h ^= h >>> 27; h *= -7723592293110705685L;
        h ^= h >>> 31;
        return h;
    }
}
