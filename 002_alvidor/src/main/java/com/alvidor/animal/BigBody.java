package com.alvidor.animal;

import java.util.EnumSet;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;

/**
 * Pathing and in-block checks for mobs wider than {@link #BIG} blocks, which
 * sample fewer cells than vanilla does.
 */
public final class BigBody {

    /** Width above which a mob counts as big. */
    public static final float BIG = 3f;

    private BigBody() {}

    /**
     * Strictly greater than BIG: a value of exactly 3 does not count as big.
     */
    public static boolean big(Mob mob) {
        return mob.m_20205_() > BIG;
    }

    /**
     * Each path finder this navigation builds gets a fresh Evaluator.
     */
    public static PathNavigation navigation(Mob mob, Level level) {
        return new GroundPathNavigation(mob, level) {
            @Override
            protected PathFinder m_5532_(int maxVisitedNodes) {
                this.f_26508_ = new Evaluator();
                f_26508_.m_77351_(true);
                return new PathFinder(f_26508_, maxVisitedNodes);
            }
        };
    }

    /**
     * Samples node types on at most three planes per axis (first, middle and
     * last cell) instead of every cell the mob covers. The start cell is
     * always sampled.
     */
    static final class Evaluator extends WalkNodeEvaluator {
        /**
         * Every sampled type goes into out. The type at offset (0, 0, 0) replaces first and is
         * returned. If an axis has no offsets, nothing is sampled and first comes back unchanged.
         */
        @Override
        public BlockPathTypes m_264561_(BlockGetter level, int x, int y, int z,
                EnumSet<BlockPathTypes> out, BlockPathTypes first, BlockPos mobPos) {
            int[] xs = axis(f_77315_);
            int[] ys = axis(f_77316_);
            int[] zs = axis(f_77317_);
            for (int i : xs) {
                for (int j : ys) {
                    for (int k : zs) {
                        BlockPathTypes t = m_264405_(level, mobPos,
                                m_8086_(level, x + i, y + j, z + k));
                        if (i == 0 && j == 0 && k == 0) {
                            first = t;
                        }
                        out.add(t);
                    }
                }
            }
            return first;
        }
    }

    /**
     * Offsets to sample along one axis. Up to 3 cells, every offset is kept. Beyond that only the
     * first, middle and last are kept, e.g. n = 6 gives {0, 3, 5}. n = 0 gives no offsets.
     */
    static int[] axis(int n) {
        if (n <= 3) {
            int[] out = new int[n];
            for (int i = 0; i < n; i++) {
                out[i] = i;
            }
            return out;
        }
        return new int[] {0, n / 2, n - 1};
    }

    /**
     * For big mobs, runs the block inside-checks over the bottom block layer
     * of the bounding box only and returns true. Returns false for mobs that
     * are not big, so the caller runs vanilla.
     */
    public static boolean checkInsideFeet(Mob mob, Consumer<BlockState> onInside) {
        if (!big(mob)) {
            return false;
        }
        AABB box = mob.m_20191_();
        // The 1.0E-7 nudge pulls each face inward, so a face lying exactly on a block boundary
        // does not take in the neighbouring block.
        BlockPos from = BlockPos.m_274561_(
                box.f_82288_ + 1.0E-7, box.f_82289_ + 1.0E-7, box.f_82290_ + 1.0E-7);
        // The top is capped one block above the bottom. A bottom at y 64.0 covers only layer 64; a
        // bottom at 64.5 covers layers 64 and 65.
        BlockPos to = BlockPos.m_274561_(
                box.f_82291_ - 1.0E-7,
                Math.min(box.f_82292_, box.f_82289_ + 1.0) - 1.0E-7,
                box.f_82293_ - 1.0E-7);
        Level level = mob.m_9236_();
        // Returning true here still keeps the caller from running vanilla.
        if (!level.m_46832_(from, to)) {
            return true; // area not loaded: skip the checks
        }
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = from.m_123341_(); x <= to.m_123341_(); x++) {
            for (int y = from.m_123342_(); y <= to.m_123342_(); y++) {
                for (int z = from.m_123343_(); z <= to.m_123343_(); z++) {
                    p.m_122178_(x, y, z);
                    BlockState state = level.m_8055_(p);
                    state.m_60682_(level, p, mob);
                    onInside.accept(state);
                }
            }
        }
        return true;
    }
}
