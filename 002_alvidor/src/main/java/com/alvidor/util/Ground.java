package com.alvidor.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Поверхность рядом с точкой.
 */
public final class Ground {
    private Ground() {}

    /** Полоса поиска рядом с целью: вниз и вверх от {@code y}. */
    public static final int DOWN = 6;

    public static final int UP = 2;

    /**
     * Поверхность, на которую можно встать, в полосе {@code [y-DOWN, y+UP]}: твёрдый верх блока снизу и два
     * свободных по коллизии блока над ним.
     *
     * <p>Ищет сверху вниз; если такого места нет — высота {@code MOTION_BLOCKING_NO_LEAVES}.
     */
    public static int near(Level level, int x, int y, int z) {
        var pos = new BlockPos.MutableBlockPos();
        // The scan runs from y+2 down to y-6, nine candidates in all. The highest standable spot
        // in the band wins, not the one closest to y.
        for (int dy = UP; dy >= -DOWN; dy--) {
            int fy = y + dy;
            // fy-1 is the floor, and its top face must be sturdy.
            pos.m_122178_(x, fy - 1, z);
            if (!level.m_8055_(pos).m_60783_(level, pos, Direction.UP)) continue;
            pos.m_122178_(x, fy, z);
            // Two collision-free blocks, at fy and fy+1, give headroom for a two-block-tall body.
            if (level.m_8055_(pos).m_60812_(level, pos).m_83281_()) {
                pos.m_122178_(x, fy + 1, z);
                if (level.m_8055_(pos).m_60812_(level, pos).m_83281_()) return fy;
            }
        }
        // The fallback can lie far outside the band, because it ignores y entirely.
        return level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }
}
