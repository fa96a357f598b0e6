/*
 * Records the client's per-second frame profile into a KCP file for as long as a recording is
 * open. start() creates a Recorder on a timestamped file under the game directory's profiles
 * folder, opens the frames lane, turns FrameProfiler on and registers a JVM exit hook. Each second
 * onSecond() turns a profiler snapshot into one row of fixed-point numbers. stop() flushes the
 * lane, closes the recorder and, unless it runs from the exit hook, restores the profiler and
 * removes the hook. A non-null rec is the only "recording is on" flag, and every method reads it.
 */
package com.alvidor.client.diag;

import com.alvidor.AlviDor;
import com.alvidor.client.lod.LodBudget;
import com.alvidor.diag.prof.Lane;
import com.alvidor.diag.prof.Recorder;
import com.alvidor.diag.prof.Schemas;
import com.alvidor.diag.prof.kcp.Json;
import com.alvidor.diag.prof.kcp.Table;
import com.mojang.blaze3d.platform.GlUtil;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

/**
 * Клиентский писатель KCP: запись профиля кадров в gameDir/profiles/kcp-client-*.kcp.
 *
 * <p>Раз в секунду в запись уходит строка снимка {@link FrameProfiler}. На время записи профайлер
 * включается; {@link #stop} возвращает его в то положение, которое он имел до запуска.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientRecording {

    private ClientRecording() {
    }

    /**
     * Non-null only between a successful start() and the next stop(); onSecond() writes nothing
     * while it is null.
     */
    private static Recorder rec;
    private static Lane frames;
    private static Path file;
    /** Прежнее состояние профайлера - возвращаем его при stop(), а не выключаем насильно. */
    private static boolean profilerWasOn;
    /** Счётчики GC на прошлой строке - в запись идут дельты. */
    private static long lastGcN, lastGcMs;

    /**
     * Exit hook of the current recording; null when none is registered or registration was
     * refused.
     */
    private static Thread hook;

    public static boolean active() {
        return rec != null;
    }

    /** Файл последней записи - нужен и после stop(). */
    public static Path file() {
        return file;
    }

    /** Начать запись; null, если она уже идёт или не открылась. */
    public static Path start() {
        if (rec != null) {
            return null;
        }
        Minecraft mc = Minecraft.m_91087_();
        try {
            Path dir = mc.f_91069_.toPath().resolve("profiles");
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            file = dir.resolve("kcp-client-" + stamp + ".kcp");
            // The header callback captures mc and fills the JSON header; recorder warnings go to
            // the mod logger.
            rec = new Recorder(file, json -> header(json, mc), msg -> AlviDor.LOGGER.warn(msg));
            frames = rec.lane(Schemas.FRAMES, 120, 3);
            rec.start();
        } catch (Throwable t) {
            AlviDor.LOGGER.error("[prof] запись клиента не открылась", t);
            rec = null;
            return null;
        }
        // Takes the GC baseline here so the first row holds collections since start, not since JVM
        // launch.
        long[] gc = gc();
        lastGcN = gc[0];
        lastGcMs = gc[1];
        // Saves the profiler's prior state before forcing it on, so stop() can put it back.
        profilerWasOn = FrameProfiler.isOn();
        FrameProfiler.setOn(true);
        // При выходе из JVM запись закрывается хуком.
        hook = new Thread(() -> {
            // The "exit" reason makes stop() skip removeShutdownHook and the profiler restore
            // while the JVM is shutting down.
            stop("exit");
        }, "AlviDor-ClientProf-Exit");
        try {
            Runtime.getRuntime().addShutdownHook(hook);
        } catch (IllegalStateException e) {
            // addShutdownHook throws IllegalStateException once shutdown has begun; clearing hook
            // makes stop() skip the removal.
            hook = null; // JVM уже завершается
        }
        return file;
    }

    public static synchronized Path stop(String reason) {
        // Takes a local copy and clears rec first, so rows from onSecond() stop at once, and a
        // second stop() (manual call plus exit hook) returns null.
        Recorder r = rec;
        if (r == null) {
            return null;
        }
        rec = null;
        try {
            frames.flush();
        } catch (Throwable ignored) {
        }
        r.close(reason, w -> {
        }, 3000);
        // из хука выхода профайлер и хук не трогаем
        if (!"exit".equals(reason)) {
            FrameProfiler.setOn(profilerWasOn);
            if (hook != null) {
                try {
                    Runtime.getRuntime().removeShutdownHook(hook);
                } catch (IllegalStateException ignored) {
                    // JVM уже завершается
                }
            }
        }
        hook = null;
        // Returns the path even after closing, so the caller can report where the recording went.
        return file;
    }

    /** Строка записи за прошедшую секунду. */
    static void onSecond(FrameProfiler.Snapshot s) {
        // Reads rec once, so a concurrent stop() cannot null it halfway through the row.
        Recorder r = rec;
        if (r == null || s == null) {
            return;
        }
        try {
            long[] gc = gc();
            Runtime rt = Runtime.getRuntime();
            Table.Batch b = frames.open();
            // If begin() refuses, the row is dropped and the GC baseline stays put, so the next
            // row's delta also covers this second.
            if (!b.begin()) {
                return;
            }
            b.set(0, r.nowMs());
            // Fixed-point columns: fps ×10 and milliseconds ×100, e.g. 59.94 fps → 599 and 16.667
            // ms → 1667.
            b.set(1, Math.round(s.fps() * 10.0));
            b.set(2, Math.round(s.frameAvgMs() * 100.0));
            b.set(3, Math.round(s.frameMaxMs() * 100.0));
            b.set(4, Math.round(s.renderMs() * 100.0));
            b.set(5, Math.round(s.tickMs() * 100.0));
            b.set(6, Math.round(s.otherMs() * 100.0));
            b.set(7, Math.round(s.ourMs() * 100.0));
            b.set(8, LodBudget.bodiesLastFrame());
            // Used heap in MB: 3,221,225,472 bytes >> 20 = 3072.
            b.set(9, (rt.totalMemory() - rt.freeMemory()) >> 20);
            b.set(10, gc[0] - lastGcN);
            b.set(11, gc[1] - lastGcMs);
            lastGcN = gc[0];
            lastGcMs = gc[1];
            b.set(12, r.key(s.world() == null ? "-" : s.world()));
            for (FrameProfiler.Entry e : s.entries()) {
                // Column 13 repeats once per profiler entry as (name key, ms per frame ×100, calls
                // per frame ×10); nested entries get a "·" prefix.
                b.tuple(13, r.key(e.inner() ? "·" + e.name() : e.name()),
                        Math.round(e.msPerFrame() * 100.0), Math.round(e.callsPerFrame() * 10.0));
            }
            b.end();
            frames.commit(System.nanoTime());
        } catch (Throwable t) {
            AlviDor.LOGGER.error("[prof] строка записи клиента", t);
        }
    }

    /** Суммарные число сборок и время GC по всем сборщикам: {n, ms}. */
    private static long[] gc() {
        long n = 0, ms = 0;
        for (GarbageCollectorMXBean g : ManagementFactory.getGarbageCollectorMXBeans()) {
            // Collectors report -1 when a count or time is undefined; the > 0 guards keep those
            // out of the sums.
            if (g.getCollectionCount() > 0) {
                n += g.getCollectionCount();
            }
            if (g.getCollectionTime() > 0) {
                ms += g.getCollectionTime();
            }
        }
        return new long[]{n, ms};
    }

    /** Заголовок записи: версия мода, JVM, ОС, железо и настройки графики. */
    private static void header(Json j, Minecraft mc) {
        j.kv("side", "client");
        j.kv("mod_version", ModList.get().getModContainerById("alvidor")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("?"));
        j.kv("java", System.getProperty("java.version"))
                .kv("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        j.kv("cpus", Runtime.getRuntime().availableProcessors())
                .kv("heap_max_mb", Runtime.getRuntime().maxMemory() >> 20);
        // If a GL query fails, only gpu and gl are missing; the rest of the header is still
        // written.
        try {
            j.kv("gpu", GlUtil.m_84820_()).kv("gl", GlUtil.m_84821_());
        } catch (Throwable ignored) {
        }
        j.kv("cpu_name", GlUtil.m_84819_());
        Options options = mc.f_91066_;
        j.kv("render_distance", options.m_231984_().m_231551_())
                .kv("simulation_distance", options.m_232001_().m_231551_())
                .kv("graphics", options.m_232060_().m_231551_().toString())
                .kv("max_fps", options.m_232035_().m_231551_())
                .kv("vsync", options.m_231817_().m_231551_())
                .kv("window", mc.m_91268_().m_85441_() + "x" + mc.m_91268_().m_85442_());
        // Current server data means "multiplayer"; without it, a local server gives
        // "singleplayer", otherwise "-".
        j.kv("server", mc.m_91089_() == null ? (mc.m_91091_() ? "singleplayer" : "-") : "multiplayer");
    }
}
