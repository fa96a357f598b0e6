package com.alvidor.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Проверки загруженности чанков и клеток без подгрузки.
 */
public final class LoadedChunks {
    private LoadedChunks() {
    }

    /**
     * Насколько далеко по вертикали {@link #stand} ищет место, куда встать.
     */
    public static final int STAND_SPAN = 8;

    /**
     * Загружен ли чанк. В потоке сервера смотрим {@code getChunkNow}: он чанк не грузит.
     */
    public static boolean chunk(LevelReader level, int chunkX, int chunkZ) {
        // The getChunkNow path is taken only on the server's own thread.
        if (level instanceof ServerLevel sl && sl.m_7654_().m_18695_()) {
            return sl.m_7726_().m_7131_(chunkX, chunkZ) != null;
        }
        // Вне потока сервера или не на сервере — просто наличие чанка.
        return level.m_7232_(chunkX, chunkZ);
    }

    /** {@link #chunk} по блочным координатам колонки. */
    public static boolean column(LevelReader level, int x, int z) {
        // Shifting right by 4 is floor division by 16, which also holds for negatives: x = -1
        // gives chunk -1, not 0.
        return chunk(level, x >> 4, z >> 4);
    }

    /**
     * Загружена ли клетка: вне границ мира — нет, иначе как {@link #chunk} для её чанка.
     */
    public static boolean block(LevelReader level, BlockPos pos) {
        // Positions outside the level's bounds are rejected before any chunk lookup.
        if (level instanceof Level l && !l.m_46739_(pos)) return false;
        return chunk(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /**
     * Высота поверхности в колонке — или {@code ifAway}, если чанк не загружен или высота не выше дна мира
     * ({@code y <= minY}).
     */
    public static int surfaceOr(Level level, Heightmap.Types type, int x, int z, int ifAway) {
        if (!column(level, x, z)) return ifAway;
        int y = level.m_6924_(type, x, z);
        // A height at or below the world floor means the column has no surface, so ifAway is
        // returned instead.
        return y <= level.m_141937_() ? ifAway : y;
    }

    /**
     * Клетка, куда можно встать: ищет по отвесу от {@code nearY} на ±{@link #STAND_SPAN}, ближе — раньше,
     * на одном расстоянии сначала ниже. Не нашлось — поверхность колонки; чанк не загружен — сама {@code nearY}.
     */
    public static BlockPos stand(Level level, int x, int nearY, int z) {
        // Without a loaded chunk, no blocks are read, and nearY comes back unchanged.
        if (!column(level, x, z)) return new BlockPos(x, nearY, z);
        var pos = new BlockPos.MutableBlockPos();
        // Candidates are tried in the order nearY, nearY-1, nearY+1, nearY-2, nearY+2 and so on,
        // out to ±8. That makes 17 candidates at most.
        for (int d = 0; d <= STAND_SPAN; d++) {
            for (int dup = 0; dup < (d == 0 ? 1 : 2); dup++) {
                int y = dup == 0 ? nearY - d : nearY + d;
                if (standable(level, pos, x, y, z)) return new BlockPos(x, y, z);
            }
        }
        // surfaceOr may itself fall back to nearY when the column has no surface.
        return new BlockPos(x, surfaceOr(level, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z, nearY), z);
    }

    private static boolean standable(Level level, BlockPos.MutableBlockPos pos, int x, int y, int z) {
        // The floor at y-1 and the head cell at y+1 must both lie inside the build height. The top
        // limit is exclusive.
        if (y - 1 < level.m_141937_() || y + 1 >= level.m_151558_()) return false;
        // Под ногами — блок с коллизией и без жидкости.
        pos.m_122178_(x, y - 1, z);
        BlockState below = level.m_8055_(pos);
        // A floor block with any fluid is rejected even if it has collision, so waterlogged blocks
        // do not count.
        if (below.m_60812_(level, pos).m_83281_() || !below.m_60819_().m_76178_()) return false;
        // В клетке и над ней — свободно по коллизии.
        pos.m_122178_(x, y, z);
        if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) return false;
        pos.m_122178_(x, y + 1, z);
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }
}
