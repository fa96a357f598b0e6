package com.alvidor.client.horizon;

import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side store of real far columns extracted from loaded chunks, and the
 * fill of span counts, spans and per-span attributes for the horizon mesh.
 *
 * <p>Stored real columns are used at the finest steps; elsewhere the columns
 * come from the native sampler with synthetic block states.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class HorizonColumns
{
    private HorizonColumns() {}

    static final int ATTR = 7;          // per span: 4 sprites + top tint + side tint + map colour
    /**
     * Each column has 4 span slots. cnt, codes and state are indexed k * 4 + s, spans k * 8 + s *
     * 2, and attr (k * 4 + s) * ATTR.
     */
    static final int MAXS = 4;
    private static final int WATER = 2;

    /** Time budget of one {@link #pump} call. */
    private static final long PUMP_NS = 1_000_000L;

    /** Stored chunk count above which chunks far from the camera are evicted. */
    private static final int CAP = 40_000;
    /**
     * REAL is concurrent, but PENDING and QUEUED are plain collections, so enqueue and pump must
     * run on one thread.
     */
    private static final java.util.concurrent.ConcurrentHashMap<Long, com.alvidor.horizon.FarColumns.Chunk> REAL = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.ArrayDeque<Long> PENDING = new java.util.ArrayDeque<>();
    /**
     * Holds exactly the keys in PENDING, so a chunk loaded again before pump is queued once.
     */
    private static final java.util.Set<Long> QUEUED = new java.util.HashSet<>();

    static void clear()
    {
        REAL.clear();
        PENDING.clear();
        QUEUED.clear();
    }
    static int known()
    {
        return REAL.size();
    }

    /** Queues a loaded chunk for extraction in {@link #pump}, once per position. */
    static void enqueue(net.minecraft.world.level.ChunkPos p)
    {
        long k = p.m_45588_();
        if (QUEUED.add(k)) PENDING.add(k);
    }

    /** Extracts queued chunks that are still loaded, within the time budget. */
    static void pump(net.minecraft.client.Minecraft mc, double camX, double camZ)
    {
        if (mc.f_91073_ == null) return;
        long t0 = System.nanoTime();
        Long k;
        // The budget is checked before each chunk, so one extraction can run past 1 ms. Keys left
        // over wait for the next call.
        while (System.nanoTime() - t0 < PUMP_NS && (k = PENDING.poll()) != null)
        {
            // Removed before the loaded check, so a chunk that has unloaded is dropped and can be
            // queued again when it next loads.
            QUEUED.remove(k);
            int x = net.minecraft.world.level.ChunkPos.m_45592_(k), z = net.minecraft.world.level.ChunkPos.m_45602_(k);
            net.minecraft.world.level.chunk.LevelChunk ch = mc.f_91073_.m_7726_().m_62227_(x, z, false);
            if (ch == null) continue;
            put(x, z, com.alvidor.horizon.FarColumns.extract(ch), camX, camZ);
        }
    }

    /** Stores columns for a chunk, using the current camera position for eviction. */
    public static void store(int x, int z, com.alvidor.horizon.FarColumns.Chunk d)
    {
        net.minecraft.world.phys.Vec3 cam = net.minecraft.client.Minecraft.m_91087_()
                .f_91063_.m_109153_().m_90583_();
        put(x, z, d, cam.f_82479_, cam.f_82481_);
    }

    private static void put(int x, int z, com.alvidor.horizon.FarColumns.Chunk d, double camX, double camZ)
    {
        // Runs only once the count passes CAP. If every stored chunk is within 64 chunks nothing
        // is dropped and the map keeps growing.
        if (REAL.size() > CAP)
        {
            // Drop chunks more than 64 chunks from the camera.
            int cx = (int) Math.floor(camX) >> 4, cz = (int) Math.floor(camZ) >> 4;
            REAL.keySet().removeIf(key ->
                    Math.max(Math.abs(net.minecraft.world.level.ChunkPos.m_45592_(key) - cx),
                            Math.abs(net.minecraft.world.level.ChunkPos.m_45602_(key) - cz)) > 64);
        }
        REAL.put(net.minecraft.world.level.ChunkPos.m_45589_(x, z), d);
        HorizonGpu.realChanged(x, z);
    }

    /**
     * Fills span counts, spans and {@link #ATTR} attributes per span for an
     * (n + 2)-wide grid with a one-cell border; {@code false} when the native
     * sampler fails.
     */
    static boolean fill(int x0, int z0, int n, int step, byte[] cnt, short[] spans, int[] attr)
    {
        // The grid starts one step before x0 and z0 to cover the border, and half puts each sample
        // at the cell centre. With x0 0, step 4 and n 8, w is 10, fx0 is -4 and the first centre
        // is -2.
        int w = n + 2, fx0 = x0 - step, fz0 = z0 - step, half = step / 2;
        byte[] codes = new byte[w * w * 4];
        if (HorizonNative.columns(fx0, fz0, w, step, 63, -64, cnt, spans, codes) < 0) return false;
        int[] state = new int[w * w * 4];
        int water = net.minecraft.world.level.block.Block.m_49956_(Blocks.f_49990_.m_49966_());
        for (int k = 0; k < w * w; ++k)
        {
            int x = fx0 + (k % w) * step + half, z = fz0 + (k / w) * step + half;
            // At fine steps a stored real column replaces the sampled one.
            if (step > 2 || !real(x, z, k, cnt, spans, state))
                for (int s = 0; s < cnt[k]; ++s)
                {
                    int code = codes[k * 4 + s] & 0xFF, top = spans[(k * 4 + s) * 2];
                    state[k * 4 + s] = code == WATER ? water
                            : step <= 2 ? net.minecraft.world.level.block.Block.m_49956_(surface(x, top, z))
                            : HorizonData.blockAt(x, z);
                }
        }
        // A second pass is needed because stored real columns bring their own states, which the
        // first pass does not compute.
        for (int k = 0; k < w * w; ++k)
        {
            int x = fx0 + (k % w) * step + half, z = fz0 + (k / w) * step + half;
            for (int s = 0; s < cnt[k]; ++s)
            {
                var st = net.minecraft.world.level.block.Block.m_49803_(state[k * 4 + s]);
                int[] sp = BlockTint.sprites(st);
                int o = (k * 4 + s) * ATTR;
                System.arraycopy(sp, 0, attr, o, 4);
                attr[o + 4] = BlockTint.tint(sp, true, x, z);
                attr[o + 5] = BlockTint.tint(sp, false, x, z);
                attr[o + 6] = BlockTint.of(st, st.m_60734_().m_284356_().f_283871_, x, z);
            }
        }
        return true;
    }

    /** Copies the stored real column at a cell centre; {@code false} when none is stored. */
    private static boolean real(int x, int z, int k, byte[] cnt, short[] spans, int[] state)
    {
        com.alvidor.horizon.FarColumns.Chunk c = REAL.get(net.minecraft.world.level.ChunkPos.m_45589_(x >> 4, z >> 4));
        if (c == null) return false;
        // Masking with 15 keeps negative coordinates in 0..15: x -1 gives column 15 of chunk -1.
        int col = ((z & 15) * 16 + (x & 15));
        cnt[k] = c.count()[col];
        // Copies all 4 slots, 8 shorts of spans and 4 states, whatever the count.
        System.arraycopy(c.spans(), col * 4 * 2, spans, k * 4 * 2, 8);
        System.arraycopy(c.states(), col * 4, state, k * 4, 4);
        return true;
    }

    /** Surface block of a synthetic column, stone when none or air is given. */
    static net.minecraft.world.level.block.state.BlockState surface(int x, int y, int z)
    {
        try
        {
            net.minecraft.world.level.block.state.BlockState b =
                    com.alvidor.worldgen.feature.KenshiSurfaceFeature.farColumnBlock(x, y, z);
            return b == null || b.m_60795_() ? Blocks.f_50069_.m_49966_() : b;
        }
        catch (Throwable t)
        {
            // Any failure in the feature also falls back to stone, so one bad column does not stop
            // the fill.
            return Blocks.f_50069_.m_49966_();
        }
    }
}
