/*
 * Helpers for siege positioning. entryWaypoint picks, among indexed phantom points and a city's
 * gate approach points, the one closest to a given position. standable tests whether a mob fits at
 * a block.
 */
package com.alvidor.entity.siege;

import com.alvidor.ruin.PhantomIndex;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * 攻城选位工具：战区入口点与可站判定。
 */
public final class SiegeWorks {

    private SiegeWorks() {}

    /** 入口搜索半径。 */
    private static final int ENTRY_SEARCH_RADIUS = 256;

    /** 战区入口：PhantomIndex 附近点与城门接近点（CityPlan.Gate）中离 from 最近者；都没有 → null。 */
    @javax.annotation.Nullable
    public static BlockPos entryWaypoint(ServerLevel level, @javax.annotation.Nullable com.alvidor.worldgen.city.CityPlan plan, BlockPos from) {
        BlockPos best = null; double bd = Double.MAX_VALUE;
        for (BlockPos e : PhantomIndex.near(from, ENTRY_SEARCH_RADIUS)) {
            double d = e.m_123331_(from);
            if (d < bd) { bd = d; best = e; }
        }
        // A gate's y comes from the surface heightmap at its approach column. With a null plan,
        // only phantom points are considered.
        if (plan != null) for (com.alvidor.worldgen.city.CityPlan.Gate g : plan.gates) {
            BlockPos gp = new BlockPos(g.approachX(),
                    level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, g.approachX(), g.approachZ()),
                    g.approachZ());
            double d = gp.m_123331_(from);
            if (d < bd) { bd = d; best = gp; }
        }
        // Null when no phantom point lies within 256 blocks and there is no plan, or the plan has
        // no gates.
        return best;
    }

    /** 可站：脚下实、体+头空。 */
    public static boolean standable(net.minecraft.world.level.Level level, BlockPos p) {
        // Both p and the block above it need an empty collision shape, and the block below needs a
        // non-empty one, so even a slab counts as floor.
        return level.m_8055_(p).m_60812_(level, p).m_83281_()
                && level.m_8055_(p.m_7494_()).m_60812_(level, p.m_7494_()).m_83281_()
                && !level.m_8055_(p.m_7495_()).m_60812_(level, p.m_7495_()).m_83281_();
    }
}
