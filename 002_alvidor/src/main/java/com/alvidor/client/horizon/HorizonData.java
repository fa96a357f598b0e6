/*
 * Keeps a client-side continent map: float heights at the corners of a 4-block grid and surface
 * block ids at cell centres, both in little-endian direct buffers shared with the native side.
 * start allocates the buffers and fills every height with a below-sea default. It then loads the
 * compressed disk cache, hands the corner buffer to HorizonNative.init and, if any tile is still
 * unflagged, bakes the missing tiles on a low-priority pool, nearest to the camera first. Each
 * finished tile is pushed to the native side under the class lock and flagged in done. A
 * generation counter, bumped by start and stop, makes bake tasks from an earlier session drop
 * their work.
 */
package com.alvidor.client.horizon;

import com.alvidor.AlviDor;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Данные материка: карта высот и карта блоков, запекаются плитками,
 *  кэш на диске. */
@OnlyIn(Dist.CLIENT)
final class HorizonData {
    private HorizonData() {}

    /** Шаг сетки внутри континента: 4 блока. */
    static final int CELL = 4;
    /** Столько клеток по стороне. */
    static final int N = WorldScale.CONTINENT_SIZE / CELL;
    /** Мир до N*CELL от (-CONTINENT/2,-CONTINENT/2). Дальше — океан. */
    static final int OX = -WorldScale.CONTINENT_SIZE / 2, OZ = OX;

    /** Вершин на сторону (узлы сетки): N клеток — N+1 узлов. */
    static final int NC = N + 1;

    /** Плитка — единица пересборки. */
    static final int TILE = 64;
    static final int TILES = N / TILE;
    /** Версия формата файла: сменилась -> кэш выброшен, печём заново. */
    static final int REV = 4;

    /**
     * Sea level in blocks: unbaked corners default to SEA - 0.5, and a cell whose top block is
     * below SEA - 1 is stored as water.
     */
    static final int SEA = 63;

    /** Высоты в узлах сетки: (NC x NC) floats, нативному коду (corners). */
    static ByteBuffer corners;
    /** Блоки в центрах клеток: (N x N) int32, id+1 (0 = ещё не задано). Кэшируется. */
    static ByteBuffer blocks;

    /** По одному флагу на плитку. */
    private static byte[] done;

    private static volatile ExecutorService pool;
    private static final AtomicInteger BAKED = new AtomicInteger();
    /**
     * Each bake task captures this value and checks it before and after baking, so work left over
     * from before stop never touches a later session's buffers.
     */
    private static volatile long generation;
    private static volatile String state = "нет данных";

    /**
     * True from the moment start allocates the buffers, so this already holds while tiles are
     * still baking.
     */
    static boolean ready() { return corners != null; }

    static String status() {
        return String.format("%s; плиток запечено %d/%d",
                state, BAKED.get(), TILES * TILES);
    }

    /** Запечена ли сейчас запрошенная область целиком. */
    static boolean ready(int x0, int z0, int x1, int z1) {
        // done is copied to a local so that a concurrent stop, which nulls the field, cannot break
        // the loop halfway.
        byte[] d = done;
        if (d == null) return false;
        int side = TILE * CELL;
        // World coordinates become tile indices (one tile spans 256 blocks); an area lying wholly
        // west of the continent gives tx1 = -1 below tx0 = 0, so the loop is empty and the method
        // returns true.
        int tx0 = Math.max(0, Math.floorDiv(x0 - OX, side));
        int tz0 = Math.max(0, Math.floorDiv(z0 - OZ, side));
        int tx1 = Math.min(TILES - 1, Math.floorDiv(x1 - OX, side));
        int tz1 = Math.min(TILES - 1, Math.floorDiv(z1 - OZ, side));
        for (int tz = tz0; tz <= tz1; tz++)
            for (int tx = tx0; tx <= tx1; tx++)
                if (d[tz * TILES + tx] == 0) return false;
        return true;
    }

    /** Блок материка в центре клетки, как его положила пекарня. За краем
     *  и там, где ещё не запечено, — вода. */
    static int blockAt(int x, int z) {
        // For example x = OX + 9 gives ci = floorDiv(9, 4) = 2.
        int ci = Math.floorDiv(x - OX, CELL);
        int cj = Math.floorDiv(z - OZ, CELL);
        ByteBuffer b = blocks;
        if (b == null || ci < 0 || cj < 0 || ci >= N || cj >= N)
            return Block.m_49956_(Blocks.f_49990_.m_49966_());
        // Entries hold id + 1, so 0 marks a cell not yet baked, and v - 1 recovers the real state
        // id.
        int v = b.getInt((cj * N + ci) * 4);
        return v == 0 ? Block.m_49956_(Blocks.f_49990_.m_49966_()) : v - 1;
    }

    /** Инициализировать: положить кэш в нативную часть, допечь материк. */
    static synchronized void start(double camX, double camZ) {
        // While data is loaded, a repeated start does nothing.
        if (corners != null) return;
        if (!HorizonNative.on()) { state = "нативы нет"; return; }

        corners = ByteBuffer.allocateDirect(NC * NC * 4).order(ByteOrder.LITTLE_ENDIAN);
        blocks = ByteBuffer.allocateDirect(N * N * 4).order(ByteOrder.LITTLE_ENDIAN);
        done = new byte[TILES * TILES];
        // Sets every corner to 62.5 before the cache or baking overwrites it.
        for (int i = 0; i < NC * NC; i++) corners.putFloat(i * 4, (float) (SEA - 0.5));
        BAKED.set(0);
        long gen = ++generation;

        // The cache fills the buffers and tile flags before init, and bake runs only when some
        // flags are still zero afterwards.
        boolean cached = load();
        HorizonNative.init(corners, NC, CELL, OX, OZ);
        if (BAKED.get() < TILES * TILES) bake(gen, camX, camZ);
        else state = "с диска";
        AlviDor.LOGGER.warn("[horizon] материк: {} (кэш {}), запечено {}/{} плиток",
                N + "²", cached ? "есть" : "нет", BAKED.get(), TILES * TILES);
    }

    static synchronized void stop() {
        // The generation is bumped before the pool is shut down, so tasks that are already running
        // fail their check and skip HorizonNative.update.
        ++generation;
        ExecutorService p = pool;
        if (p != null) p.shutdownNow();
        pool = null;

        if (corners != null) {
            // A complete bake already schedules its own save, so only partial progress is written
            // here; the next start then bakes only the remaining tiles.
            if (BAKED.get() < TILES * TILES) save();
            HorizonNative.release();
        }
        corners = null;
        blocks = null;
        done = null;
        HorizonColumns.clear();
        state = "нет данных";
    }

    /** Запечь недостающие плитки в пуле: ближние к камере — вперёд, потоки
     *  с низким приоритетом. */
    private static void bake(long gen, double camX, double camZ) {
        // Two cores are left free, clamped to 1..6 threads: 4 cores give 2 threads, 16 cores give
        // 6.
        int threads = Math.max(1, Math.min(6,
                Runtime.getRuntime().availableProcessors() - 2));
        AtomicInteger id = new AtomicInteger();
        pool = Executors.newFixedThreadPool(threads, r -> {
            Thread th = new Thread(r, "kenshi-horizon-bake-" + id.incrementAndGet());
            th.setDaemon(true);
            th.setPriority(Thread.MIN_PRIORITY);
            return th;
        });
        Integer[] order = new Integer[TILES * TILES];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // The camera's tile index; the tiles are then sorted by squared distance to it, and the
        // fixed pool runs submissions in FIFO order, so the nearest tiles bake first.
        int ctx = (int) ((camX - OX) / (TILE * CELL));
        int ctz = (int) ((camZ - OZ) / (TILE * CELL));
        Arrays.sort(order, Comparator.comparingInt(tile -> {
            int dx = tile % TILES - ctx, dz = tile / TILES - ctz;
            return dx * dx + dz * dz;
        }));
        state = "запекается (" + threads + " потоков)";
        long t0 = System.nanoTime();
        // Tasks write into this captured array, not into whatever done points to later.
        byte[] d = done;
        for (int t : order) {
            if (d[t] != 0) continue;
            pool.submit(() -> {
                if (generation != gen) return;
                try {
                    // Returning here leaves the flag clear; bake is only called from start, so
                    // such a tile waits for the next start.
                    if (!bakeTile(t)) return; // нет карты — ждать, не помечать
                    int cx = t % TILES * TILE, cz = t / TILES * TILE;
                    // Same lock as start, stop and save; the second generation check stops a tile
                    // finishing after stop from updating released native data.
                    synchronized (HorizonData.class) {
                        if (generation != gen) return;
                        HorizonNative.update(cx, cz, cx + TILE, cz + TILE);
                        d[t] = 1;
                        int n = BAKED.incrementAndGet();
                        // The tile that completes the count records the elapsed time and submits
                        // save to the executor from Util.m_183992_.
                        if (n == TILES * TILES) {
                            state = String.format("запечено за %.0f с", (System.nanoTime() - t0) / 1e9);
                            Util.m_183992_().execute(HorizonData::save);
                        }
                    }
                } catch (Throwable e) {
                    // A failed tile stays unflagged and is not counted.
                    AlviDor.LOGGER.warn("[horizon] плитка {} не запеклась: {}", t, e.toString());
                }
            });
        }
    }

    /** @return false — рельеф или буферы ещё недоступны: плитка остаётся
     *  незапеченной, чтобы допечь её потом. */
    private static boolean bakeTile(int t) {
        KenshiTerrainDensityFunction tdf = HorizonWorldInfo.terrain();
        ByteBuffer c = corners, b = blocks;
        if (tdf == null || c == null || b == null) return false;
        int ci0 = t % TILES * TILE, cj0 = t / TILES * TILE;
        // сначала высоты всех вершин плитки — по ним считаем и блоки
        int side = TILE + 1;
        float[] h = new float[side * side];
        for (int j = 0; j < side; j++) {
            for (int i = 0; i < side; i++) {
                int wx = OX + (ci0 + i) * CELL, wz = OZ + (cj0 + j) * CELL;
                // Height = 68 + density * 88, so density 0 gives 68 and density -0.5 gives 24.
                h[j * side + i] = (float) (SEA + 5.0 + tdf.columnDensity(wx, wz) * 88.0);
                c.putFloat(((cj0 + j) * NC + ci0 + i) * 4, h[j * side + i]);
            }
        }
        for (int j = 0; j < TILE; j++) {
            for (int i = 0; i < TILE; i++) {
                // поверхность под центром клетки = среднее четырёх углов
                float mid = (h[j * side + i] + h[j * side + i + 1]
                        + h[(j + 1) * side + i] + h[(j + 1) * side + i + 1]) * 0.25f;
                // The top block is the one whose span holds mid: mid 67.3 gives 67 and mid 67.0
                // gives 66; a cell is water when mid ≤ 62.
                int top = (int) Math.ceil(mid) - 1;
                // Cell centre, 2 blocks inside from the cell's corner.
                int wx = OX + (ci0 + i) * CELL + CELL / 2, wz = OZ + (cj0 + j) * CELL + CELL / 2;
                // под водой — вода; на суше — поверхность столбца под центром
                BlockState s = top < SEA - 1 ? Blocks.f_49990_.m_49966_()
                        : HorizonColumns.surface(wx, Math.max(-64, top), wz);
                b.putInt(((cj0 + j) * N + ci0 + i) * 4, Block.m_49956_(s) + 1);
            }
        }
        return true;
    }

    // ===== кэш на диске =====

    private static @Nullable Path file() {
        Path root = HorizonWorldInfo.cacheRoot();
        return root == null ? null : root.resolve("continent.bin");
    }

    /**
     * File layout after inflating: REV, world fingerprint, N, tile flags, corner floats, block
     * ints; a header mismatch returns false without touching the buffers.
     */
    private static boolean load() {
        Path f = file();
        if (f == null || !Files.isRegularFile(f)) return false;
        Inflater inf = new Inflater();
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(
                Files.newInputStream(f), inf, 65536))) {
            if (in.readInt() != REV
                    || in.readLong() != HorizonWorldInfo.fingerprint()
                    || in.readInt() != N) return false;
            byte[] d = new byte[TILES * TILES];
            in.readFully(d);
            byte[] hb = new byte[NC * NC * 4];
            byte[] cb = new byte[N * N * 4];
            in.readFully(hb);
            in.readFully(cb);
            // The buffers change only after all three arrays have been read in full, so a
            // truncated file throws first and leaves the defaults in place.
            corners.put(0, hb);
            blocks.put(0, cb);
            System.arraycopy(d, 0, done, 0, d.length);
            int n = 0;
            // Flags are 0 or 1 as written by bake, so the sum is the count of baked tiles.
            for (byte x : done) n += x;
            BAKED.set(n);
            return true;
        } catch (Exception e) {
            // битый кэш: перепечётся, не роняем старт
            AlviDor.LOGGER.warn("[horizon] кэш материка не прочитан ({}): печём заново", e.toString());
            Arrays.fill(done, (byte) 0);
            BAKED.set(0);
            return false;
        } finally {
            // An Inflater supplied by the caller is not ended when the stream closes, so its
            // native memory is freed here.
            inf.end();
        }
    }

    /**
     * Holding the class lock keeps a tile from being committed halfway through the snapshot.
     */
    static synchronized void save() {
        Path f = file();
        ByteBuffer h = corners, c = blocks;
        byte[] d = done;
        if (f == null || h == null || d == null) return;
        try {
            Files.createDirectories(f.getParent());
            Path tmp = f.resolveSibling("continent.bin.tmp");
            Deflater def = new Deflater(Deflater.BEST_SPEED);
            try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(
                    Files.newOutputStream(tmp), def, 65536))) {
                out.writeInt(REV);
                out.writeLong(HorizonWorldInfo.fingerprint());
                out.writeInt(N);
                out.write(d);
                byte[] hb = new byte[NC * NC * 4];
                byte[] cb = new byte[N * N * 4];
                h.get(0, hb);
                c.get(0, cb);
                out.write(hb);
                out.write(cb);
            } finally {
                def.end();
            }
            // Writing to a temporary file and then moving it over the target means a failed write
            // leaves the previous cache intact.
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            AlviDor.LOGGER.warn("[horizon] кэш материка не записан: {}", e.toString());
        }
    }
}
