package com.alvidor.client.horizon;

import com.alvidor.AlviDor;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.system.MemoryUtil;

/**
 * GPU-меши участков горизонта. Вершины собираются в пуле потоков и попадают
 * на видеокарту один раз, а в кадре есть лишь glBindVertexArray и
 * glDrawElements.
 */
@OnlyIn(Dist.CLIENT)
final class HorizonGpu {
    private HorizonGpu() {}

    /** Байт аплоада за кадр. */
    private static final long UPLOAD_BYTES = 6L << 20;

    /** Размер вершины в байтах: 4 x s16 + 2 x s16 + 4 x u16 + 4 x u8 + 4 x u8. */
    static final int VERTEX = 28;

    /** Сколько сборок самое большее стоит в очереди. */
    private static final int MAX_QUEUED = 96;

    /**
     * One terrain patch at one level of detail. building is cleared either by a pool thread or by
     * frame()/release().
     */
    static final class Mesh {
        /** Ключ из {@link #key}. */
        final long key;
        /** Границы и шаг участка. */
        final int x0, z0, size, step;
        /**
         * vao 0 means nothing is uploaded yet. quads holds the last uploaded count and drives byte
         * accounting.
         */
        int vao, vbo, quads;
        /** Последний кадр, когда меш читали: по нему выбрасываем старые. */
        long lastFrame;
        /** Строится в пуле — второй сборки не запускать. */
        volatile boolean building;
        /** Кадр (не меньше 1; 0 — правок нет) первой правки блока после
         *  постановки в сборку и кадр самой свежей правки. */
        long dirtyFirst, dirtyLast;

        Mesh(long key, int x0, int z0, int size, int step) {
            this.key = key;
            this.x0 = x0; this.z0 = z0; this.size = size; this.step = step;
        }
    }

    /** Готовый меш из пула, ждёт аплоада в GL-потоке. */
    private record Built(Mesh mesh, ByteBuffer buf, int quads, long gen) {}

    /**
     * MESHES, FINE, frame and bytes have no locking; the pool tasks here never touch them.
     */
    private static final Map<Long, Mesh> MESHES = new HashMap<>();
    /** Мелкие уровни (шаг ≤2): только их пересобирают после правок блоков. */
    private static final List<Mesh> FINE = new ArrayList<>();
    private static final ConcurrentLinkedQueue<Built> READY = new ConcurrentLinkedQueue<>();
    /**
     * Counts meshes from build() until their Built is consumed or dropped, and caps new builds at
     * MAX_QUEUED.
     */
    private static final AtomicInteger QUEUED = new AtomicInteger();
    private static ExecutorService pool;
    private static volatile long generation;
    private static long frame;
    private static long bytes;

    // --- счётчики для оверлея ---
    static int loaded() { return MESHES.size(); }
    static long bytes() { return bytes; }
    static int queued() { return QUEUED.get(); }

    /** Есть ли хоть один меш. */
    static boolean ready() { return !MESHES.isEmpty(); }

    /** Ключ меша: x0/64 и z0/64 по 20 бит, log2 размера и log2 шага. */
    static long key(int x0, int z0, int size, int step) {
        // Bits 44-63 hold x0>>6, bits 24-43 hold z0>>6, bits 8+ hold log2 size and bits 0-7 hold
        // log2 step. Only trailing zeros of size and step are kept, so both are taken as powers of
        // two. For example, x0=128, size=256, step=4 give 2<<44 | 8<<8 | 2 plus the z part.
        return ((long) (x0 >> 6) & 0xfffffL) << 44 | ((long) (z0 >> 6) & 0xfffffL) << 24
                | (long) Integer.numberOfTrailingZeros(size) << 8
                | Integer.numberOfTrailingZeros(step);
    }

    /** Меш этого участка, если он уже на видеокарте, иначе null (при этом,
     *  когда можно, ставит его в сборку). */
    static Mesh get(int x0, int z0, int size, int step) {
        long k = key(x0, z0, size, step);
        Mesh m = MESHES.get(k);
        if (m == null) {
            m = new Mesh(k, x0, z0, size, step);
            MESHES.put(k, m);
            // Only meshes with step ≤ 2 enter FINE, so only they react to realChanged.
            if (step <= 2) FINE.add(m);
        }
        // Marked as read even when null is returned, so a pending mesh is not evicted while still
        // requested.
        m.lastFrame = frame;
        if (!m.building && QUEUED.get() < MAX_QUEUED) {
            // Первая сборка — когда данные материка вокруг запечены; пересборка
            // после правок — когда они затихли, но не позже MAX_WAIT кадров.
            boolean settled = m.dirtyFirst != 0
                    && (frame - m.dirtyLast >= SETTLE || frame - m.dirtyFirst >= MAX_WAIT);
            // The first build waits for tiles covering the patch plus 2*step+8 blocks of margin.
            // For example, x0=0, size=64, step=2 checks x from -12 to 76.
            if (m.vao == 0
                    ? HorizonData.ready(x0 - 2 * step - 8, z0 - 2 * step - 8,
                            x0 + size + 2 * step + 8, z0 + size + 2 * step + 8)
                    : settled) {
                build(m);
            }
        }
        return m.vao != 0 ? m : null;
    }

    /** Кадров затишья, после которых правку пересобирают. */
    private static final int SETTLE = 20;

    /** Сколько кадров после первой правки самое большее ждёт пересборка. */
    private static final int MAX_WAIT = 150;

    private static void build(Mesh m) {
        if (pool == null) {
            AtomicInteger id = new AtomicInteger();
            // половина ядер, не больше 8
            int threads = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() / 2));
            pool = Executors.newFixedThreadPool(threads, r -> {
                Thread t = new Thread(r, "kenshi-horizon-mesh-" + id.incrementAndGet());
                t.setDaemon(true);
                t.setPriority(2);
                return t;
            });
        }
        // Both fields are set on this thread before submit, so an edit during the build sets
        // dirtyFirst anew and leads to another rebuild.
        m.building = true;
        // правка, пришедшая пока строится, отметится заново
        m.dirtyFirst = 0;
        QUEUED.incrementAndGet();
        // Captured at submit; a release in between makes the task drop its result.
        long gen = generation;
        pool.submit(() -> {
            boolean queued = false;
            try {
                if (gen != generation) return; // мир успели выгрузить — данные чужие
                int n = m.size / m.step;
                // One extra column on each side: size 64 with step 2 gives n=32 and w=1156.
                int w = (n + 2) * (n + 2);
                // до ms отрезков на столбец
                int ms = 4;
                byte[] cnt = new byte[w];
                short[] sp = new short[w * ms * 2];
                int[] at = new int[w * ms * 7];
                // When fill returns false the task ends without a result; finally clears building,
                // so a later get can retry.
                if (!HorizonColumns.fill(m.x0, m.z0, n, m.step, cnt, sp, at)) return;
                int minY = -64;
                // Initial guess is n*n cells * 6 faces * 4 vertices, at least 4096 bytes: n=32
                // gives 688128 bytes.
                ByteBuffer buf = MemoryUtil.memAlloc(Math.max(4096, n * n * 6 * 4 * VERTEX));
                int q = HorizonNative.mesh(cnt, sp, at, n, m.step, minY, buf);
                // буфер мал: код — нужный размер, собираем ещё раз
                if (q < 0 && q > -1_000_000_000 && q != -1000) {
                    MemoryUtil.memFree(buf);
                    buf = MemoryUtil.memAlloc(-q);
                    q = HorizonNative.mesh(cnt, sp, at, n, m.step, minY, buf);
                }
                if (q < 0) {
                    MemoryUtil.memFree(buf);
                    AlviDor.LOGGER.warn("[horizon] сетка участка {},{} не собралась: код {}",
                            m.x0, m.z0, q);
                    return;
                }
                // Each quad is 4 vertices, so 1000 quads use 112000 bytes. Realloc shrinks the
                // buffer to that size, at least 16 bytes.
                int used = q * 4 * VERTEX;
                buf = MemoryUtil.memRealloc(buf, Math.max(16, used));
                buf.position(0).limit(used);
                // From here frame() or release() frees the buffer and the counter; queued = true
                // stops finally from doing it twice.
                READY.add(new Built(m, buf, q, gen));
                queued = true;
            } catch (Throwable t) {
                // без catch сбой молча убил бы задачу, а m.building остался бы true
                AlviDor.LOGGER.warn("[horizon] сетка участка {},{}: {}",
                        m.x0, m.z0, t.toString());
                return;
            } finally {
                if (!queued) { m.building = false; QUEUED.decrementAndGet(); }
            }
        });
    }

    /** Передача готового из пула на видеокарту и плановая уборка старья. */
    static void frame(double camX, double camZ, float radius) {
        frame++;
        long sent = 0;
        Built b;
        // The budget is checked before polling, so one large mesh can overshoot 6 MiB in a frame.
        while (sent < UPLOAD_BYTES && (b = READY.poll()) != null) {
            try {
                // Устарело: мир выгрузили, или меш в это время выгнали.
                if (b.gen != generation || MESHES.get(b.mesh.key) != b.mesh) continue;
                upload(b.mesh, b.buf, b.quads);
                sent += b.buf.limit();
            } finally {
                MemoryUtil.memFree(b.buf);
                b.mesh.building = false;
                QUEUED.decrementAndGet();
            }
        }
        // Eviction runs every 64 frames.
        if ((frame & 0x3f) == 0) evict(camX, camZ, radius);
    }

    /** Выметаем старьё:
     *  1) меши дальше радиуса ·1.5, не читанные два кадра и больше;
     *  2) если памяти больше {@link #BUDGET} — от самых старых, пока не
     *     опустимся до 90% лимита. */
    private static void evict(double camX, double camZ, float radius) {
        double far = radius * 1.5;
        Iterator<Mesh> it = MESHES.values().iterator();
        while (it.hasNext()) {
            Mesh m = it.next();
            // Meshes being built or read in the last frame are never dropped here.
            if (!m.building && frame - m.lastFrame >= 2) {
                // Distance from the camera to the nearest point of the square; 0 when the camera
                // is inside it.
                double dx = Math.max(Math.max(m.x0 - camX, camX - (m.x0 + m.size)), 0);
                double dz = Math.max(Math.max(m.z0 - camZ, camZ - (m.z0 + m.size)), 0);
                if (dx * dx + dz * dz > far * far) drop(m, it);
            }
        }

        // With BUDGET at 640 MiB, the second pass frees the oldest meshes until at most 576 MiB
        // remain.
        if (bytes <= HorizonGpu.BUDGET) return;

        List<Mesh> old = new ArrayList<>(MESHES.values());
        old.sort(Comparator.comparingLong(m -> m.lastFrame));
        for (Mesh m : old) {
            if (bytes <= HorizonGpu.BUDGET * 9 / 10) break;
            // If every remaining mesh is building or recent, the loop ends still above the limit.
            if (m.building || frame - m.lastFrame < 2) continue;
            free(m);
            MESHES.remove(m.key);
            FINE.remove(m);
        }
    }

    private static void drop(Mesh m, Iterator<Mesh> it) {
        free(m);
        it.remove();
        FINE.remove(m);
    }

    private static void upload(Mesh m, ByteBuffer buf, int quads) {
        // The first upload creates handles. Rebuilds reuse them and subtract the old size before
        // the new one is added.
        if (m.vao == 0) {
            m.vao = GlStateManager._glGenVertexArrays();
            m.vbo = GlStateManager._glGenBuffers();
        } else {
            // пересборка: старое место под вершины отдаём
            bytes -= m.quads * 4L * VERTEX;
        }
        GlStateManager._glBindVertexArray(m.vao);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, m.vbo);
        // GL copies buf between position and limit during this call, so frame() can free buf right
        // after.
        GlStateManager._glBufferData(GL15.GL_ARRAY_BUFFER, buf, GL15.GL_STATIC_DRAW);
        // атрибут 0: 4 x int16
        GlStateManager._enableVertexAttribArray(0);
        // Offsets follow VERTEX: 0 (8 bytes), 8 (4), 12 (8), 20 (4), 24 (4), for 28 bytes in
        // total.
        GlStateManager._vertexAttribPointer(0, 4, GL11.GL_SHORT, false, VERTEX, 0);
        // атрибут 1: 2 x int16
        GlStateManager._enableVertexAttribArray(1);
        GlStateManager._vertexAttribPointer(1, 2, GL11.GL_SHORT, false, VERTEX, 8);
        // атрибут 2: 4 x u16, нормированные
        GlStateManager._enableVertexAttribArray(2);
        GlStateManager._vertexAttribPointer(2, 4, GL11.GL_UNSIGNED_SHORT, true, VERTEX, 12);
        // атрибут 3: 4 x u8, нормированные
        GlStateManager._enableVertexAttribArray(3);
        GlStateManager._vertexAttribPointer(3, 4, GL11.GL_UNSIGNED_BYTE, true, VERTEX, 20);
        // атрибут 4: 4 x u8, нормированные
        GlStateManager._enableVertexAttribArray(4);
        GlStateManager._vertexAttribPointer(4, 4, GL11.GL_UNSIGNED_BYTE, true, VERTEX, 24);
        GlStateManager._glBindVertexArray(0);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        m.quads = quads;
        bytes += quads * 4L * VERTEX;
    }

    /** Рисует меш. false — меша ещё нет (или он пустой). Шейдер выставляет
     *  вызывающий. */
    static boolean draw(Mesh m) {
        if (m.vao == 0 || m.quads == 0) return false;
        GlStateManager._glBindVertexArray(m.vao);
        // общий индексный буфер для четырёхугольников
        RenderSystem.AutoStorageIndexBuffer idx =
                RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
        // Six indices per quad, two triangles, taken from the shared sequential buffer.
        idx.m_221946_(m.quads * 6);
        VertexFormat.IndexType t = idx.m_157483_();
        GlStateManager._drawElements(GL11.GL_TRIANGLES, m.quads * 6, t.f_166923_, 0);
        return true;
    }

    /** Помечает мелкие уровни, которых коснулось изменение блоков в чанке. */
    static void realChanged(int cx, int cz) {
        int bx = cx << 4, bz = cz << 4;
        // frame is 0 only before the first frame(), and dirtyFirst 0 means no edits, so at least 1
        // is stored.
        long now = Math.max(1, frame);
        for (Mesh m : FINE) {
            // только меши, уже загруженные или строящиеся, и задевающие чанк
            if ((m.vao != 0 || m.building)
                    && bx + 16 > m.x0 - m.step && bx < m.x0 + m.size + m.step
                    && bz + 16 > m.z0 - m.step && bz < m.z0 + m.size + m.step) {
                if (m.dirtyFirst == 0) m.dirtyFirst = now;
                m.dirtyLast = frame;
            }
        }
    }

    /** Выгрузка мира: освободить всё, данные старого мира больше не нужны. */
    static void release() {
        // Bumped first, so builds in flight have their results discarded by frame() even if they
        // reach READY after this drain.
        ++generation;
        for (Mesh m : MESHES.values()) free(m);
        MESHES.clear();
        FINE.clear();
        Built b;
        while ((b = READY.poll()) != null) {
            MemoryUtil.memFree(b.buf);
            QUEUED.decrementAndGet();
        }
        bytes = 0;
    }

    private static void free(Mesh m) {
        if (m.vbo != 0) GlStateManager._glDeleteBuffers(m.vbo);
        if (m.vao != 0) GlStateManager._glDeleteVertexArrays(m.vao);
        bytes -= m.quads * 4L * VERTEX;
        m.vbo = 0; m.vao = 0;
    }

    /** Потолок видеопамяти под меши. */
    private static final long BUDGET = 640L << 20;
}
