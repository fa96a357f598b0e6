package com.alvidor.client.gfx;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Видимость вокруг лампы: обход в ширину по кубу блоков от источника.
 * Клетка тем темнее, чем длиннее обход стен по сравнению с прямым путём.
 */
@OnlyIn(Dist.CLIENT)
public final class LampVisibility {

    private LampVisibility() {}

    /** Радиус куба в блоках. */
    static final int R = 8;
    /**
     * D = 17, D3 = 4913 cells.
     */
    static final int D = 2 * R + 1;
    static final int D3 = D * D * D;
    /** Лишние шаги обхода, при которых видимость падает до нуля. */
    private static final float DETOUR = 4f;

    /**
     * Static scratch shared by every call. compute is not reentrant and must stay on one thread.
     */
    private static final byte[] DIST = new byte[D3];
    private static final int[] FRONT = new int[D3];
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();

    /**
     * Hop counts stay within 0..24, so they fit in a byte next to the negative markers. They are
     * read back with & 0xFF.
     */
    private static final byte UNSEEN = -1, WALL = -2;

    static int index(int dx, int dy, int dz) {
        return (dx + R) + D * ((dy + R) + D * (dz + R));
    }

    /**
     * Заполнить {@code out} (длина D3) видимостью клеток вокруг блока источника:
     * 255 - прямой путь, к нулю по мере удлинения обхода.
     */
    static void compute(ClientLevel level, int cx, int cy, int cz, int emit, byte[] out) {
        // Глубина обхода растёт с яркостью лампы, но не больше 24 шагов.
        int maxHop = Math.min(24, (int) Math.ceil(Math.max(1, emit) * 1.75f));
        // Level 15 gives ceil(26.25) = 27, capped to 24. Level 0 is raised to 1, giving 2.
        Arrays.fill(DIST, UNSEEN);
        Arrays.fill(out, (byte) 0);

        int head = 0, tail = 0;
        int start = index(0, 0, 0);
        DIST[start] = 0;
        FRONT[tail++] = start;
        // Сбросить кэш чанка.
        lastCx = Integer.MIN_VALUE;
        while (head < tail) {
            int i = FRONT[head++];
            int d = DIST[i] & 0xFF;
            // Cells at maxHop keep their distance but are not expanded further.
            if (d >= maxHop) continue;
            int ix = i % D, iy = (i / D) % D, iz = i / (D * D);
            for (int face = 0; face < 6; face++) {
                int nx = ix + (face == 0 ? 1 : face == 1 ? -1 : 0);
                int ny = iy + (face == 2 ? 1 : face == 3 ? -1 : 0);
                int nz = iz + (face == 4 ? 1 : face == 5 ? -1 : 0);
                // Steps that leave the cube are never taken.
                if (nx < 0 || ny < 0 || nz < 0 || nx >= D || ny >= D || nz >= D) continue;
                int j = nx + D * (ny + D * nz);
                if (DIST[j] != UNSEEN) continue;
                // A blocking cell is marked WALL once, is never expanded, and keeps visibility 0.
                if (blocks(level, cx + nx - R, cy + ny - R, cz + nz - R)) {
                    DIST[j] = WALL;
                    continue;
                }
                DIST[j] = (byte) (d + 1);
                FRONT[tail++] = j;
            }
        }
        // Видимость по разнице между длиной обхода и манхэттенским расстоянием.
        for (int i = 0; i < D3; i++) {
            byte dl = DIST[i];
            if (dl == UNSEEN || dl == WALL) continue;
            int ix = i % D - R, iy = (i / D) % D - R, iz = i / (D * D) - R;
            int cheb = Math.abs(ix) + Math.abs(iy) + Math.abs(iz);
            float v = 1f - ((dl & 0xFF) - cheb) / DETOUR;
            // Walls and unreached cells keep the 0 from the fill.
            if (v > 0) out[i] = (byte) Math.min(255, Math.round(v * 255f));
        }
    }

    // Кэш последнего чанка.
    private static int lastCx = Integer.MIN_VALUE, lastCz;
    private static ChunkAccess lastChunk;

    private static boolean blocks(ClientLevel level, int x, int y, int z) {
        // Shift and mask also work for negatives: x = -1 gives chunk -1 and local 15.
        int cx = x >> 4, cz = z >> 4;
        if (cx != lastCx || cz != lastCz) {
            lastCx = cx;
            lastCz = cz;
            // Only one chunk is cached. It is invalidated at the start of every compute, since
            // blocks can change between calls.
            lastChunk = level.m_6522_(cx, cz, ChunkStatus.f_62326_, false);
        }
        ChunkAccess chunk = lastChunk;
        if (chunk == null) return false; // незагруженный чанк свет не загораживает
        int si = chunk.m_151564_(y);
        // Heights outside the chunk's sections count as open.
        if (si < 0 || si >= chunk.m_7103_().length) return false;
        LevelChunkSection section = chunk.m_183278_(si);
        // A null section, or one flagged by this check, counts as open.
        if (section == null || section.m_188008_()) return false;
        BlockState state = section.m_62982_(x & 15, y & 15, z & 15);
        if (state.m_60795_()) return false;
        // Стеной считаются непрозрачные блоки и блоки, полностью гасящие свет.
        return state.m_60787_() || state.m_60739_(level, POS.m_122178_(x, y, z)) >= 15;
    }
}
