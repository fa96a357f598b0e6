/*
 * Ties one profiling recording to the server. The constructor opens the Recorder, creates its
 * seven lanes and the samplers. start() launches the recorder and the background samplers, and
 * close() stops those samplers before closing the recorder. Server-thread callers report passes
 * through onPassBegin, modTick, fillTickExtras, onSlowPass and onPassEnd, and publish passSeq and
 * passStartNs through volatile fields that side-thread samplers poll. Per-tick mod figures wait in
 * fields until fillTickExtras writes and clears them, while minute totals build up until a
 * 60-second window closes and minuteLine logs a summary.
 */
package com.alvidor.diag.prof;

import com.alvidor.AlviDor;
import com.alvidor.diag.ChunkSyncLoads;
import com.alvidor.diag.prof.kcp.Ev;
import com.alvidor.diag.prof.kcp.Json;
import com.alvidor.diag.prof.kcp.Table;
import com.alvidor.world.AutosaveReport;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.ObjLongConsumer;

import net.minecraft.server.MinecraftServer;

/**
 * One profiling session: the {@link Recorder} with its record lanes plus every sampler.
 */
final class Session {
    private static final ThreadMXBean TMX = ManagementFactory.getThreadMXBean();
    /**
     * Evaluated once at class load, so CPU-time support switched on later is not seen by cpuNow.
     */
    private static final boolean CPU_OK = cpuSupported();

    final MinecraftServer server;
    final Recorder rec;
    final Thread mainThread;

    // Sub-samplers.
    final LoopProfiler loop;
    final WorldSampler worldSampler;
    final PlayerVisor visor;
    final SlowTickSampler slowSampler;
    final JvmSampler jvm;
    final Hiccup hiccup;

    // Record lanes.
    final Lane ticks;
    final Lane sections;
    final Lane world;
    final Lane players;
    final Lane activity;
    final Lane net;
    final Lane census;

    final long startedNs = System.nanoTime();

    /** Pass in progress on the server thread: begin-stamp (0 = idle) + seq. Read by side threads. */
    volatile long passStartNs;
    volatile long passSeq;

    // --- per-tick fields, written into the tick record by fillTickExtras ---
    private static final long SERVICE_TICK_MIN_NS = 500_000L;
    /** Services of the current tick that took at least SERVICE_TICK_MIN_NS. */
    private final int[] svcIds = new int[128];
    /**
     * Parallel to svcIds. Both hold at most 128 entries per tick; services past that are left out
     * of the tick record but still count toward modNs.
     */
    private final long[] svcNs = new long[128];
    private int nSvc;
    private long modNs, bodiesNs, aiNs, mobs, deferred;
    /**
     * Maps a service name to its recorder key id. A value of -1, set in the constructor, marks a
     * name not yet seen.
     */
    private final Object2IntOpenHashMap<String> svcNames = new Object2IntOpenHashMap<>();
    /**
     * Maps a recorder key id to the loop profiler's virtual path for that service.
     */
    private final Int2IntOpenHashMap svcPaths = new Int2IntOpenHashMap();

    /** Mob count reported by the last mod tick. */
    int lastMobs;

    // --- per-minute diagnostics line ---
    private long minStartNs = System.nanoTime();
    /**
     * Totals since minStartNs. All are nanosecond sums except minN, which counts passes, and
     * minSlow, which counts passes with more than 50 ms busy.
     */
    private long minN, minSlow, minBusy, minWorst, minWorstSeq, minBody, minMod, minTasks, minSave, minSync;
    private int minWorstPath;
    /**
     * Cumulative GC pause and hiccup totals at the last minute line, subtracted from the current
     * totals to get per-minute deltas.
     */
    private long gcAtMinute, hicAtMinute;
    private long lastSnapshotNs;

    Session(MinecraftServer server, Path file, Thread mainThread, Consumer<Json> header) throws IOException {
        this.server = server;
        this.mainThread = mainThread;
        this.rec = new Recorder(file, header, msg -> AlviDor.LOGGER.warn(msg));

        ticks = rec.lane(Schemas.TICKS, 100, 4);
        sections = rec.lane(Schemas.SECTIONS, 2048, 3);
        world = rec.lane(Schemas.WORLD, 120, 3);
        players = rec.lane(Schemas.PLAYERS, 1200, 3);
        activity = rec.lane(Schemas.ACTIVITY, 8192, 2);
        net = rec.lane(Schemas.NET, 600, 3);
        census = rec.lane(Schemas.CENSUS, 4096, 2);

        // Must be set before modTick runs, so that getInt yields -1, which modTick treats as an
        // unseen name.
        svcNames.defaultReturnValue(-1);
        loop = new LoopProfiler(this, mainThread);
        worldSampler = new WorldSampler(this);
        visor = new PlayerVisor(this);
        jvm = new JvmSampler(this);
        hiccup = new Hiccup(this);
        slowSampler = new SlowTickSampler(this);
    }

    void start() {
        rec.start();
        jvm.start();
        hiccup.start();
        slowSampler.start();
    }

    void close(String reason, boolean onMainThread) {
        slowSampler.stop();
        hiccup.stop();
        jvm.stop();
        if (onMainThread) {
            // Lanes are flushed only from the server thread; otherwise the recorder closes without them.
            visor.flush(System.nanoTime());
            for (Lane l : new Lane[]{ticks, sections, world, players, activity, net, census}) {
                l.flush();
            }
        }
        // The footer callback adds a "log" entry filled in by LogTapProf.footer.
        rec.close(reason, j -> { j.key("log"); LogTapProf.footer(j); }, 5_000L);
    }

    long uptimeMs() {
        return (System.nanoTime() - startedNs) / 1_000_000L;
    }

    /** Calling-thread CPU ns, or -1 when unsupported/off. */
    static long cpuNow() {
        return CPU_OK ? TMX.getCurrentThreadCpuTime() : -1L;
    }

    private static boolean cpuSupported() {
        try {
            return TMX.isCurrentThreadCpuTimeSupported() && TMX.isThreadCpuTimeEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Marks the start of a server pass. */
    void onPassBegin(long seq, long startNs) {
        // seq is written before the start stamp, so a side thread that reads passStartNs first and
        // sees this new nonzero value is guaranteed by volatile ordering to see this seq too.
        passSeq = seq;
        passStartNs = startNs;
    }

    /** Records the mod services that ran this tick and the mod tick totals. */
    void modTick(Consumer<ObjLongConsumer<String>> services,
                 long tickNs, long aiNs, int mobCount, int deferredNow) {
        nSvc = 0;
        modNs = 0;
        services.accept((name, ns) -> {
            // Zero or negative timings are dropped entirely: they neither register a name nor
            // count toward modNs.
            if (ns <= 0) return;
            modNs += ns;
            int id = svcNames.getInt(name);
            // The first time a name appears, it gets a recorder key and a virtual path
            // "mod:<name>"; later ticks reuse both through the two maps.
            if (id < 0) {
                id = rec.key(name);
                svcNames.put(name, id);
                svcPaths.put(id, loop.virtualPath("mod:" + name));
            }
            loop.addVirtual(svcPaths.get(id), ns);
            // Only services taking 0.5 ms or more enter the per-tick list. For example, a 300_000
            // ns service is added to modNs and its path but is not listed.
            if (ns >= SERVICE_TICK_MIN_NS && nSvc < svcIds.length) { svcIds[nSvc] = id; svcNs[nSvc++] = ns; }
        });
        this.bodiesNs = tickNs;
        this.aiNs = aiNs;
        this.mobs = mobCount;
        this.lastMobs = mobCount;
        this.deferred = deferredNow;
    }

    /** Writes the buffered extras into the tick record and resets them. */
    void fillTickExtras(Table.Batch b) {
        long syncNs = ChunkSyncLoads.takeWaitNs();
        int syncN = ChunkSyncLoads.takeWaits();
        long saveNs = Prof.takeAutoSaveNs() + AutosaveReport.takeTickNs();
        long manualNs = Prof.takeManualSaveNs();
        // Times are stored as integer units of 10 µs, truncated: 1_234_567 ns becomes 123.
        b.set(Schemas.T_SYNC, syncNs / 10_000L);
        b.set(Schemas.T_SYNC_N, syncN);
        b.set(Schemas.T_SAVE, saveNs / 10_000L);
        b.set(Schemas.T_MANUAL_SAVE, manualNs / 10_000L);
        b.set(Schemas.T_MOD, modNs / 10_000L);
        b.set(Schemas.T_BODIES, bodiesNs / 10_000L);
        b.set(Schemas.T_AI, aiNs / 10_000L);
        b.set(Schemas.T_MOBS, mobs);
        b.set(Schemas.T_DEFERRED, deferred);
        for (int i = 0; i < nSvc; i++) b.tuple(Schemas.T_SERVICES, svcIds[i], svcNs[i] / 10_000L);

        // Minute totals use the unscaled ns. minMod counts both the services total and the bodies
        // time passed to modTick.
        minSync += syncNs;
        minSave += saveNs + manualNs;
        minMod += modNs + bodiesNs;
        nSvc = 0;
        // Clearing here means a tick without a modTick call writes zeros rather than the previous
        // tick's values.
        deferred = mobs = aiNs = bodiesNs = modNs = 0;
    }

    /** Keeps the worst pass of the current minute. */
    void onSlowPass(long seq, long busyNs, long bodyNs, int dominantPath) {
        // The comparison is strictly greater, so when several passes tie for worst, the first one
        // in the minute is kept.
        if (busyNs > minWorst) {
            minWorst = busyNs;
            minWorstSeq = seq;
            minWorstPath = dominantPath;
        }
    }

    /** End-stamps the pass, accumulates the minute totals and runs the embedded samplers. */
    void onPassEnd(long seq, long nowNs, long wallNs, long busyNs, long bodyNs, long tasksNs, long idleNs) {
        // The stall sampler reads a zero stamp as "pass ended". Keeping seq lets it still match
        // the finished pass.
        passStartNs = 0; // seq unchanged until the next begin
        minN++;
        minBusy += busyNs;
        minBody += bodyNs;
        minTasks += tasksNs;
        if (busyNs > 50_000_000L) minSlow++;
        try {
            worldSampler.onPassEnd(nowNs);
            visor.onPassEnd(nowNs);
            // A snapshot is taken only when busy exceeds 250 ms, the session has run for more than
            // two minutes, and over 3 s have passed since the last one. The stamp is set before
            // taking the snapshot, so a failing snapshot is not retried on every pass.
            if (busyNs > 250_000_000L && uptimeMs() > 120_000L && nowNs - lastSnapshotNs > 3_000_000_000L) {
                lastSnapshotNs = nowNs;
                Snapshot.take(this, seq, busyNs);
            }
        } catch (Throwable t) {
            // Sampler and snapshot failures are reported and swallowed, so the minute accounting
            // below still runs.
            Prof.fail("сборщик мира", t);
        }
        // The window is measured from the last minute line rather than a clock boundary, so one
        // long pass can stretch it past 60 s.
        if (nowNs - minStartNs >= 60_000_000_000L) {
            minuteLine(nowNs);
        }
    }

    private void minuteLine(long now) {
        long gc = jvm.gcPauseNsTotal();
        long hic = hiccup.totalNs();
        long gcMin = gc - gcAtMinute, hicMin = hic - hicAtMinute;
        gcAtMinute = gc;
        hicAtMinute = hic;
        // Nothing is logged for a minute without slow passes, but the counters below are reset
        // either way.
        if (minSlow > 0 && minN > 0) {
            double n = minN;
            // Vanilla time is the body time left after mod, save and chunk-wait time, clamped at
            // zero and averaged per pass in ms. For example, body 3000 ms, mod 1000, save 200 and
            // sync 100 over 1200 passes gives 1700/1200 ≈ 1.4 ms.
            double vanilla = Math.max(0, minBody - minMod - minSave - minSync) / n / 1e6;
            // A worst path of 0 or less prints as a dash.
            String worst = minWorstPath > 0 ? loop.pathName(minWorstPath) : "-";
            AlviDor.LOGGER.warn(String.format(Locale.ROOT,
                "[prof] за минуту тиков %d, медленных %d (занятость средняя %.1f мс, худший %.0f мс," +
                    " проход %d, виновник %s); средний тик: ваниль %.1f, мод %.1f, между тиками %.1f," +
                    " сохранение %.1f, ждал чанки %.1f мс; за минуту GC %d мс, стоял процесс %d мс",
                minN, minSlow, minBusy / n / 1e6, minWorst / 1e6, minWorstSeq, worst,
                vanilla, minMod / n / 1e6, minTasks / n / 1e6, minSave / n / 1e6, minSync / n / 1e6,
                gcMin / 1_000_000, hicMin / 1_000_000));
        }
        minStartNs = now;
        minN = minSlow = minBusy = minWorst = minWorstSeq = minBody = minMod = minTasks = minSave = minSync = 0;
        minWorstPath = 0;
    }

    /** An event stamped with the server's current tick count. */
    Ev ev(String kind) {
        return rec.ev(kind, server.m_129921_());
    }

    int key(String s) {
        return rec.key(s);
    }
}
