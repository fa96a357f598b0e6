/*
 * Finds an indoor standing spot in a city lot: solid fluid-free ground, two open fluid-free blocks
 * for the body, and something solid two to ten blocks above the feet. Up to twelve random columns
 * are tried; null means none qualified.
 */
package com.alvidor.entity.siege;

import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.city.CityPlan;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Safe standing spots strictly inside a city lot: solid floor, headroom, and a roof within a few blocks. */
public final class Indoors {
    private static final int COLUMN_TRIES = 12;
    private Indoors() {}

    /** A walkable interior block of {@code lot}, or null. */
    @Nullable
    public static BlockPos floor(ServerLevel level, CityPlan.Lot lot, int baseY) {
        for (int c = 0; c < COLUMN_TRIES; c++) {
            // Only interior columns are picked: for w = 10, x falls in x0+1..x0+8, and a lot two
            // or fewer wide still gets x0+1 through the max(1, ...) guard.
            int x = lot.x0() + 1 + level.f_46441_.m_188503_(Math.max(1, lot.w() - 2));
            int z = lot.z0() + 1 + level.f_46441_.m_188503_(Math.max(1, lot.d() - 2));
            if (!LoadedChunks.column(level, x, z)) continue;
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, baseY - 2, z);
            for (int y = baseY - 2; y < baseY + 24; y++) {
                p.m_142448_(y);
                if (!solid(level, p.m_7495_()) || !open(level, p) || !open(level, p.m_7494_())) continue;
                // The roof search starts at two because p and the block above it are already open;
                // the lowest fitting y wins.
                for (int up = 2; up <= 10; up++) if (solid(level, p.m_6630_(up))) return p.m_7949_();
            }
        }
        return null;
    }

    private static boolean solid(ServerLevel level, BlockPos p) {
        BlockState s = level.m_8055_(p);
        // A waterlogged block counts as neither solid nor open.
        return !s.m_60812_(level, p).m_83281_() && s.m_60819_().m_76178_();
    }

    private static boolean open(ServerLevel level, BlockPos p) {
        BlockState s = level.m_8055_(p);
        return s.m_60812_(level, p).m_83281_() && s.m_60819_().m_76178_();
    }
}
