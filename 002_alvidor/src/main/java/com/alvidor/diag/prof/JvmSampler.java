/*
 * Samples JVM and OS state once a second on a daemon thread and writes it as rows through two
 * lanes of the session's recorder, while GC notifications arrive on another thread. The
 * notification handler records pause segments, emits gc events and adds to per-generation counters
 * held in atomics. The sampler thread drains those counters into each per-second row and, every
 * tenth second, refreshes the descriptor count and writes per-thread-name CPU and allocation rows.
 * start registers the listeners and starts the thread; stop ends the loop, waits briefly and
 * unregisters them. Values are converted to MB, ms or kB, and -1 marks a figure that could not be
 * read.
 */
package com.alvidor.diag.prof;

import com.alvidor.diag.prof.kcp.Table;
import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;
import com.sun.management.OperatingSystemMXBean;
import com.sun.management.ThreadMXBean;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

/**
 * Reads the JVM and the OS around us every second:
 *
 *  - GC pauses arrive through notifications and are recorded as pause
 *    segments, plus an event for the longer or non-young ones.
 *  - cgroup CPU throttling and memory usage and limit.
 *  - RSS, loaded classes, buffer pools and CPU load.
 *
 * Per-thread statistics and file descriptors are read every 10 seconds.
 */
final class JvmSampler {

    /** Young GC pauses shorter than this are not written out one by one. */
    private static final long YOUNG_EVENT_MS = 25;

    private final Session s;
    private final Recorder rec;
    /**
     * Receives one row per second from secondRow.
     */
    private final Lane seconds;
    /**
     * Receives one row per normalized thread name from threadsRow, every tenth round.
     */
    private final Lane threads;
    private final Thread thread;

    private volatile boolean running = true;
    /**
     * Removal actions for the GC listeners added in start, run once the sampler thread has been
     * joined in stop.
     */
    private final List<Runnable> unregister = new ArrayList<>();

    /** JVM start in [ns]. getStartTime of GC info is relative to it. */
    private final long jvmStartNs;

    /**
     * Cumulative non-concurrent GC pause time; never reset, unlike the per-second counters below.
     */
    private final AtomicLong gcPauseNs = new AtomicLong();

    /**
     * Young (y) and other (o) collection counts and milliseconds, written by the notification
     * thread and drained to zero by each per-second row.
     */
    private final AtomicLong yN = new AtomicLong();
    private final AtomicLong yMs = new AtomicLong();
    private final AtomicLong oN = new AtomicLong();
    private final AtomicLong oMs = new AtomicLong();
    /**
     * -1 until the first GC notification; after that, the old-pool usage left by the latest
     * collection, or 0 if no pool name contained Old or Tenured.
     */
    private volatile long oldAfterMb = -1;

    private final ThreadMXBean tmx;
    private final OperatingSystemMXBean os;

    JvmSampler(Session s) {
        this.s = s;
        this.rec = s.rec;
        this.seconds = rec.lane(Schemas.SECONDS, 30, 3);
        this.threads = rec.lane(Schemas.THREADS, 1024, 3);
        // Uptime is in ms, so it is scaled to ns and subtracted from now: with nanoTime
        // 5_000_000_000_000 and uptime 60_000 ms, the start is 4_940_000_000_000.
        this.jvmStartNs = System.nanoTime() - ManagementFactory.getRuntimeMXBean().getUptime() * 1_000_000L;

        // Null when the platform bean is not the com.sun.management subtype, in which case thread
        // and CPU-load figures fall back to -1 or are skipped.
        this.tmx = ManagementFactory.getThreadMXBean() instanceof ThreadMXBean t ? t : null;
        this.os = ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean o ? o : null;

        thread = new Thread(this::loop, "AlviDor-Profiler-JVM");
        thread.setDaemon(true);
    }

    long gcPauseNsTotal() {
        return gcPauseNs.get();
    }

    void start() {
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (gc instanceof NotificationEmitter em) {
                // The listener is kept in a local so the removal action below detaches this exact
                // instance.
                NotificationListener l = this::onGc;
                em.addNotificationListener(l, null, null);
                unregister.add(() -> {
                    try {
                        em.removeNotificationListener(l);
                    } catch (Exception ignored) {
                    }
                });
            }
        }
        thread.start();
    }

    /**
     * unpark cuts short the 1 s parkNanos so the loop sees running == false at once. The join
     * waits at most 2 s and then proceeds, and listeners are removed afterwards either way.
     */
    void stop() {
        running = false;
        LockSupport.unpark(thread);
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        unregister.forEach(Runnable::run);
    }

    /**
     * Concurrent phases run off the critical path: they are only counted,
     * not recorded as pauses.
     */
    static boolean concurrent(String name) {
        // Classified by collector name only; matching names are counted but get no pause segment
        // and no event.
        return name.contains("Concurrent") || name.contains("Cycles");
    }

    /**
     * Name-based as well; any collector not matched here is counted on the old side.
     */
    static boolean young(String name) {
        return name.contains("Young") || name.contains("Scavenge")
                || name.contains("Copy") || name.contains("ParNew");
    }

    private void onGc(Notification n, Object handback) {
        try {
            if (!GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION
                    .equals(n.getType())) {
                return;
            }
            GarbageCollectionNotificationInfo info =
                    GarbageCollectionNotificationInfo.from((CompositeData) n.getUserData());
            String name = info.getGcName();
            GcInfo gi = info.getGcInfo();
            // GcInfo duration is in milliseconds.
            long dur = gi.getDuration();

            long oldAfter = 0;
            long before = 0;
            long after = 0;
            // after sums used bytes over every pool, and oldAfter takes the last pool whose name
            // contains Old or Tenured.
            for (Map.Entry<String, MemoryUsage> e : gi.getMemoryUsageAfterGc().entrySet()) {
                after += e.getValue().getUsed();
                String pool = e.getKey();
                if (pool.contains("Old") || pool.contains("Tenured")) {
                    oldAfter = e.getValue().getUsed();
                }
            }
            for (MemoryUsage u : gi.getMemoryUsageBeforeGc().values()) {
                before += u.getUsed();
            }
            // Bytes to MB by shifting 20 bits: 3_221_225_472 >> 20 = 3072.
            oldAfterMb = oldAfter >> 20;

            // Counting happens before the concurrent check, so concurrent phases still show up in
            // the per-second counts.
            boolean y = young(name);
            (y ? yN : oN).incrementAndGet();
            (y ? yMs : oMs).addAndGet(dur);

            if (concurrent(name)) {
                return;
            }

            // GC times are ms since JVM start; adding them to jvmStartNs puts them on the nanoTime
            // scale the recorder converts: a start time of 1500 ms becomes jvmStartNs +
            // 1_500_000_000.
            long startNs = jvmStartNs + gi.getStartTime() * 1_000_000L;
            long endNs = jvmStartNs + gi.getEndTime() * 1_000_000L;
            // The segment ends at the later of the reported end and start plus duration.
            rec.gcPause(rec.us(startNs), rec.us(Math.max(endNs, startNs + dur * 1_000_000L)));
            gcPauseNs.addAndGet(dur * 1_000_000L);

            // Short young pauses are kept only as pause segments plus aggregate;
            // long young pauses and all other collections are discrete events.
            if (!y || dur >= YOUNG_EVENT_MS) {
                rec.emit(rec.ev("gc", s.server.m_129921_())
                        .d(s.key("name"), s.key(name))
                        .d(s.key("cause"), s.key(info.getGcCause()))
                        .i(s.key("ms"), dur)
                        .i(s.key("before_mb"), before >> 20)
                        .i(s.key("after_mb"), after >> 20)
                        .i(s.key("old_after_mb"), oldAfter >> 20));
            }
        } catch (Throwable t) {
            // Errors are swallowed so they never reach the notification emitter.
        }
    }

    /**
     * -1 means no previous reading, so the first row writes -1 for throttle and allocation deltas.
     */
    private long prevThrottleUs = -1;
    private long prevThrottleN = -1;
    private long prevAllocTotal = -1;
    /** id → [cpuNs, allocBytes]: the previous round, for deltas between rounds. */
    private final Map<Long, long[]> prevThread = new HashMap<>();
    /**
     * Refreshed every tenth round; rows in between repeat the cached value.
     */
    private int fds = -1;

    private void loop() {
        long next = System.nanoTime();
        int sec = 0;
        while (running) {
            // Deadlines advance by exactly 1 s from the first one, so sampling time does not
            // accumulate drift; after an overrun wait is not positive and the next round runs at
            // once.
            next += 1_000_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            }
            if (!running) {
                break;
            }
            try {
                // sec starts at 0, so descriptor and thread figures are taken in the first round.
                // They are read before secondRow so that row carries the fresh fd count.
                if (sec % 10 == 0) {
                    fds = countFds();
                    threadsRow();
                }
                secondRow();
            } catch (Throwable t) {
                // A failed sample is reported and skipped.
                Prof.fail("сборщик JVM", t);
            }
            // Incremented after a failed round too, keeping the ten-round cadence.
            sec++;
        }
        // Hand over whatever rows are left.
        seconds.flush();
        threads.flush();
    }

    private void secondRow() {
        long now = System.nanoTime();
        MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = mem.getHeapMemoryUsage();
        long direct = 0;
        long mapped = 0;
        for (BufferPoolMXBean bp : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
            if (bp.getName().equals("direct")) {
                direct = bp.getMemoryUsed();
            } else if (bp.getName().startsWith("mapped")) {
                mapped += bp.getMemoryUsed();
            }
        }

        // Read before the batch is opened. The previous values are updated below even when begin
        // fails and the row is dropped.
        long[] thr = throttle();
        long allocTotal = allocAll();
        Table.Batch b = seconds.open();
        if (b.begin()) {
            b.set(Schemas.S_T, rec.ms(now));
            b.set(Schemas.S_HEAP, heap.getUsed() >> 20);
            b.set(Schemas.S_HEAP_COMMIT, heap.getCommitted() >> 20);
            b.set(Schemas.S_HEAP_MAX, heap.getMax() >> 20);
            b.set(Schemas.S_NONHEAP, mem.getNonHeapMemoryUsage().getUsed() >> 20);
            b.set(Schemas.S_YGC_N, yN.getAndSet(0));
            b.set(Schemas.S_YGC_MS, yMs.getAndSet(0));
            b.set(Schemas.S_OGC_N, oN.getAndSet(0));
            b.set(Schemas.S_OGC_MS, oMs.getAndSet(0));
            b.set(Schemas.S_THREADS, ManagementFactory.getThreadMXBean().getThreadCount());
            b.set(Schemas.S_DIRECT, direct >> 20);
            b.set(Schemas.S_MAPPED, mapped >> 20);
            // Load fractions become per-mille: 0.253 becomes 253.
            b.set(Schemas.S_PROC_CPU, os == null ? -1 : Math.round(os.getProcessCpuLoad() * 1000));
            b.set(Schemas.S_SYS_CPU, os == null ? -1 : Math.round(os.getCpuLoad() * 1000));
            b.set(Schemas.S_CPUS, Runtime.getRuntime().availableProcessors());
            // Cumulative throttled microseconds become a per-second delta in ms: 34_521 then
            // 1_034_521 gives 1000. -1 if either reading is missing.
            b.set(Schemas.S_THROTTLE_MS, thr[0] < 0 || prevThrottleUs < 0 ? -1 : (thr[0] - prevThrottleUs) / 1000);
            b.set(Schemas.S_THROTTLE_N, thr[1] < 0 || prevThrottleN < 0 ? -1 : thr[1] - prevThrottleN);
            b.set(Schemas.S_CG_MEM, cgroupMem("memory.current", "memory/memory.usage_in_bytes"));
            b.set(Schemas.S_CG_MEM_MAX, cgroupMem("memory.max", "memory/memory.limit_in_bytes"));
            b.set(Schemas.S_RSS, rssMb());
            b.set(Schemas.S_CLASSES, ManagementFactory.getClassLoadingMXBean().getLoadedClassCount());
            b.set(Schemas.S_FDS, fds);
            b.set(Schemas.S_LOST, rec.lostCount());
            b.set(Schemas.S_QUEUE, rec.queued());
            b.set(Schemas.S_FILE_KB, rec.fileBytes() >> 10);
            b.set(Schemas.S_HICCUP_MAX, s.hiccup.takeMaxMs());
            // Allocation delta in MB since the previous row.
            b.set(Schemas.S_ALLOC, allocTotal < 0 || prevAllocTotal < 0 ? -1 : (allocTotal - prevAllocTotal) >> 20);
            b.set(Schemas.S_OLD_AFTER, oldAfterMb);
            b.end();
        }
        seconds.commit(now);
        prevThrottleUs = thr[0];
        prevThrottleN = thr[1];
        prevAllocTotal = allocTotal;
    }

    /** Bytes allocated so far by all live threads, or -1 when the platform cannot count. */
    private long allocAll() {
        if (tmx == null || !tmx.isThreadAllocatedMemoryEnabled()) {
            return -1;
        }
        long[] ids = tmx.getAllThreadIds();
        long sum = 0;
        // Negative entries are left out of the sum.
        for (long v : tmx.getThreadAllocatedBytes(ids)) {
            if (v > 0) {
                sum += v;
            }
        }
        return sum;
    }

    /**
     * Groups threads by normalized name and writes, per group, the thread count and the CPU ns and
     * allocated bytes gained since the previous call.
     */
    private void threadsRow() {
        if (tmx == null) {
            return;
        }
        long now = System.nanoTime();
        long[] ids = tmx.getAllThreadIds();
        long[] cpu = tmx.isThreadCpuTimeEnabled() ? tmx.getThreadCpuTime(ids) : null;
        long[] alloc = tmx.isThreadAllocatedMemoryEnabled() ? tmx.getThreadAllocatedBytes(ids) : null;
        ThreadInfo[] infos = tmx.getThreadInfo(ids);

        Map<String, long[]> byName = new HashMap<>();
        Map<Long, long[]> next = new HashMap<>();
        for (int i = 0; i < ids.length; i++) {
            // A thread can die between reading the ids and the info, leaving a null entry; it is
            // skipped and left out of next.
            if (infos[i] == null) {
                continue;
            }
            long c = cpu == null ? 0 : Math.max(0, cpu[i]);
            long a = alloc == null ? 0 : Math.max(0, alloc[i]);
            next.put(ids[i], new long[]{c, a});
            long[] was = prevThread.get(ids[i]);
            // A thread seen for the first time contributes 0, since it has no earlier reading to
            // subtract.
            long dc = was == null ? 0 : Math.max(0, c - was[0]);
            long da = was == null ? 0 : Math.max(0, a - was[1]);
            long[] agg = byName.computeIfAbsent(normalize(infos[i].getThreadName()), k -> new long[3]);
            agg[0] += 1;
            agg[1] += dc;
            agg[2] += da;
        }
        // Replacing the map keeps only threads alive this round, so dead ids do not linger.
        prevThread.clear();
        prevThread.putAll(next);

        long t = rec.ms(now);
        for (Map.Entry<String, long[]> e : byName.entrySet()) {
            Table.Batch b = threads.open();
            // With no batch available, the remaining groups are skipped for this round.
            if (!b.begin()) {
                break;
            }
            b.set(Schemas.TH_T, t);
            b.set(Schemas.TH_NAME, s.key(e.getKey()));
            b.set(Schemas.TH_N, e.getValue()[0]);
            // CPU ns to ms, and allocated bytes to kB.
            b.set(Schemas.TH_CPU, e.getValue()[1] / 1_000_000L);
            b.set(Schemas.TH_ALLOC, e.getValue()[2] >> 10);
            b.end();
            threads.commit(now);
        }
    }

    /** Trailing numbers are dropped, other digits become N: "Worker-Main-12" becomes "Worker-Main". */
    static String normalize(String name) {
        // "C2 CompilerThread0" loses the trailing "0" in the first step, then "2" becomes N,
        // giving "CN CompilerThread".
        return name.replaceAll("[-#\\s]*\\d+$", "").replaceAll("\\d+", "N");
    }

    /** Cumulative throttled time [us] and count from cgroup v2, else v1; -1 where unavailable. */
    private static long[] throttle() {
        // cgroup v2 first. Only when throttled_usec is missing does the v1 file apply, whose
        // throttled_time is in ns and is divided by 1000 to match.
        long us = statValue("/sys/fs/cgroup/cpu.stat", "throttled_usec");
        long n = statValue("/sys/fs/cgroup/cpu.stat", "nr_throttled");
        if (us >= 0) {
            return new long[]{us, n};
        }
        long ns = statValue("/sys/fs/cgroup/cpu/cpu.stat", "throttled_time");
        return new long[]{ns < 0 ? -1 : ns / 1000, statValue("/sys/fs/cgroup/cpu/cpu.stat", "nr_throttled")};
    }

    /** cgroup v2 file, else the v1 one, in MB. Values above 2^50 are treated as unlimited. */
    private static long cgroupMem(String v2, String v1) {
        // A v2 value such as "max" fails to parse, giving -1 and falling back to the v1 file. A v1
        // limit above 2^50 bytes (1 PiB) is reported as -1.
        long v = readLong("/sys/fs/cgroup/" + v2);
        if (v < 0) {
            v = readLong("/sys/fs/cgroup/" + v1);
        }
        return v < 0 || v > (1L << 50) ? -1 : v >> 20;
    }

    /** VmRSS: the whole process, kB -> MB. -1 outside Linux. */
    private static long rssMb() {
        // "VmRSS:  1234567 kB" gives 1234567 kB, and 1234567 >> 10 = 1205 MB.
        long kb = statValue("/proc/self/status", "VmRSS:");
        return kb < 0 ? -1 : kb >> 10;
    }

    /**
     * Counts the entries of /proc/self/fd; any failure, including a missing directory, gives -1.
     */
    private static int countFds() {
        try (Stream<Path> st = Files.list(Path.of("/proc/self/fd"))) {
            return (int) st.count();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * -1 for a missing file or content that is not a single integer.
     */
    private static long readLong(String file) {
        try {
            return Long.parseLong(Files.readString(Path.of(file)).trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** A line such as "throttled_usec 34521" or "VmRSS:  1234567 kB". */
    private static long statValue(String file, String key) {
        try {
            // Only the first line starting with key is used. The text after the key is trimmed and
            // cut at the first space: "VmRSS:  1234567 kB" gives "1234567".
            for (String line : Files.readAllLines(Path.of(file))) {
                if (!line.startsWith(key)) {
                    continue;
                }
                String rest = line.substring(key.length()).trim();
                int sp = rest.indexOf(' ');
                return Long.parseLong(sp < 0 ? rest : rest.substring(0, sp));
            }
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
