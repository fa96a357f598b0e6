package com.alvidor.horizon;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Геймплейный слепок дальнего чанка - СЕРВЕРНЫЙ источник правды горизонта.
 *
 * Для каждой колонки спускаемся от поверхности вниз не глубже {@link #DEPTH} блоков
 * и собираем сплошные участки (твёрдые или жидкие). Воздух и заменяемые блоки без
 * жидкости пропускаются. Если сухой участок тянется {@link #SOLID} блоков подряд,
 * считаем его землёй до самого дна мира и дальше не смотрим.
 * В колонке остаётся не больше {@link #MAXS} участков: лишние сливаются по
 * наименьшему зазору.
 */
public final class FarColumns {
    public static final int MAXS = 4;
    /** Насколько глубоко от поверхности просматриваем колонку. */
    private static final int DEPTH = 96;
    /** Длина сухого участка, после которой считаем его землёй до дна мира. */
    private static final int SOLID = 32;
    /** Сколько участков собираем в колонке до слияния. */
    private static final int RUNS = 16;
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    private FarColumns() {
    }

    /** 256 колонок: число участков, по MAXS пар {верх, низ} и по MAXS id состояний блоков. */
    public record Chunk(byte[] count, short[] spans, int[] states) {
        public static Chunk empty() {
            // 256 = 16x16 columns; each column has MAXS slots whether used or not.
            return new Chunk(new byte[256], new short[256 * MAXS * 2], new int[256 * MAXS]);
        }
    }

    /** Отбрасывает воздух и заменяемые блоки, но оставляет жидкость. */
    private static boolean keep(BlockState st) {
        if (st.m_60795_()) return false;
        return !st.m_247087_() || !st.m_60819_().m_76178_();
    }

    /** Строит слепок загруженного чанка. */
    public static Chunk extract(LevelChunk ch) {
        Chunk out = Chunk.empty();
        int minY = ch.m_141937_();
        LevelChunkSection[] secs = ch.m_7103_();
        int[] rt = new int[RUNS];
        int[] rb = new int[RUNS];
        int[] rs = new int[RUNS];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int col = z * 16 + x;
                int top = ch.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z);
                // Example: top 100 with DEPTH 96 gives floor 4, unless minY is higher.
                int floor = Math.max(minY, top - DEPTH);
                int n = 0;
                int runTop = 0;
                int runState = 0;
                boolean in = false;
                boolean wet = false;
                boolean ground = false;
                for (int y = top; y >= floor; y--) {
                    int si = ch.m_151564_(y);
                    // Indices outside the section array and empty sections count as air without
                    // being read.
                    BlockState st =
                            si >= 0 && si < secs.length && !secs[si].m_188008_()
                                    ? secs[si].m_62982_(x, y & 15, z) : AIR;
                    boolean solid = keep(st);
                    boolean fluid = solid && !st.m_60819_().m_76178_();
                    // Участок обрывается на пустоте или на смене жидкость/суша.
                    if (in && (!solid || fluid != wet)) {
                        // Past RUNS, further runs are dropped. The bottom is y + 1, the last kept
                        // block.
                        if (n < RUNS) {
                            rt[n] = runTop;
                            rb[n] = y + 1;
                            rs[n] = runState;
                            n++;
                        }
                        in = false;
                    }
                    if (solid && !in) {
                        in = true;
                        wet = fluid;
                        runTop = y;
                        runState = Block.m_49956_(st);
                    } else if (in && !wet && runTop - y >= SOLID) {
                        // Сухой участок достаточно длинный: дальше считаем сплошной землёй.
                        ground = true;
                        // runTop - y >= SOLID means 33 dry blocks, counting both ends.
                        break;
                    }
                }
                // A run still open at the floor is also extended to the bottom of the world, just
                // like ground.
                if (in || ground) {
                    if (n < RUNS) {
                        rt[n] = runTop;
                        rb[n] = minY;
                        rs[n] = runState;
                        n++;
                    } else {
                        // With all RUNS slots used, the last stored run is stretched to minY
                        // instead.
                        rb[n - 1] = minY;
                    }
                }
                // Сливаем участки с наименьшим зазором, пока не останется MAXS.
                while (n > MAXS) {
                    int k = 0;
                    int gap = Integer.MAX_VALUE;
                    for (int i = 0; i + 1 < n; i++) {
                        // Runs are ordered top down, so the gap is the bottom of run i minus the
                        // top of run i+1; on equal gaps the upper pair merges first.
                        int g = rb[i] - rt[i + 1];
                        if (g < gap) {
                            gap = g;
                            k = i;
                        }
                    }
                    // участок k поглощает следующий
                    rb[k] = rb[k + 1];
                    for (int i = k + 1; i + 1 < n; i++) {
                        rt[i] = rt[i + 1];
                        rb[i] = rb[i + 1];
                        rs[i] = rs[i + 1];
                    }
                    n--;
                }
                for (int i = 0; i < n; i++) {
                    put(out, col, i, rt[i], rb[i], rs[i]);
                }
                // n is at most MAXS here, so it fits the byte and the slots.
                out.count[col] = (byte) n;
            }
        }
        return out;
    }

    private static void put(Chunk c, int col, int s, int top, int bottom, int state) {
        // Layout example: column 17, slot 2 gives spans 140 and 141 and states 70.
        int o = (col * MAXS + s) * 2;
        // A short holds y values in -32768..32767.
        c.spans[o] = (short) top;
        c.spans[o + 1] = (short) bottom;
        c.states[col * MAXS + s] = state;
    }

    public static void write(FriendlyByteBuf buf, Chunk c) {
        for (int col = 0; col < 256; col++) {
            int n = c.count[col];
            buf.writeByte(n);
            for (int s = 0; s < n; s++) {
                int o = (col * MAXS + s) * 2;
                buf.writeShort(c.spans[o]);
                buf.writeShort(c.spans[o + 1]);
                buf.m_130130_(c.states[col * MAXS + s]);
            }
        }
    }

    /** Читает не больше MAXS участков на колонку. */
    public static Chunk read(FriendlyByteBuf buf) {
        Chunk c = Chunk.empty();
        for (int col = 0; col < 256; col++) {
            // Capping at MAXS keeps a count from overrunning the slots of Chunk.empty(); write
            // sends at most MAXS, since extract never stores more.
            int n = Math.min(MAXS, buf.readByte());
            c.count[col] = (byte) n;
            for (int s = 0; s < n; s++) {
                int o = (col * MAXS + s) * 2;
                c.spans[o] = buf.readShort();
                c.spans[o + 1] = buf.readShort();
                c.states[col * MAXS + s] = buf.m_130242_();
            }
        }
        return c;
    }
}
