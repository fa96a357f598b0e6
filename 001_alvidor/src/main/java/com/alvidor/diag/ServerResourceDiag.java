package com.alvidor.diag;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Accumulates per-tick timing between paired startTick and endTick calls. Once at least 30 s have
 * passed, it writes a window report: tick count, mean and max tick time, counts over 50 and 100
 * ms, the longest gap between tick starts, heap and non-heap use, GC count and time deltas and
 * thread count. The report adds heap-pool and buffer-pool lines, plus per-dimension chunk, entity
 * and mob counts with a population breakdown. After each report the counters and GC baselines
 * reset and a new window begins.
 */
final class ServerResourceDiag {
    /**
     * Window length in nanoseconds, i.e. 30 s.
     */
    private static final long INTERVAL = 30_000_000_000L;
    /**
     * tickStart is 0 between ticks, while previousStart persists so start gaps span window
     * boundaries; GC baselines are taken at construction and are -1 when any collector reports an
     * undefined value.
     */
    private long windowStart = System.nanoTime(), tickStart, previousStart, maxStartGap, totalTick, maxTick,
            ticks, over50, over100, gcCount = gcTotal(false), gcTime = gcTotal(true);

    void startTick() {
        long now = System.nanoTime();
        if (previousStart != 0L) maxStartGap = Math.max(maxStartGap, now - previousStart);
        tickStart = now;
        previousStart = now;
    }

    void endTick(MinecraftServer server, DiagLog log) {
        if (tickStart == 0L) return; // начало тика не замерено — мерить нечего
        long now = System.nanoTime(), duration = now - tickStart;
        // Cleared so that a second endTick without a new startTick is ignored.
        tickStart = 0L;
        ticks++;
        totalTick += duration;
        maxTick = Math.max(maxTick, duration);
        // Thresholds are 50 ms and 100 ms in nanoseconds, so a 120 ms tick counts in both.
        if (duration > 50_000_000L) over50++;
        if (duration > 100_000_000L) over100++;
        // Below 30 s, only the counters are updated.
        if (now - windowStart < INTERVAL) return;

        double seconds = (now - windowStart) / 1_000_000_000.0;
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = memory.getHeapMemoryUsage();
        long count = gcTotal(false), time = gcTotal(true);
        // The mean divides the total by ticks, which is at least 1 here; 600 ticks totalling 18 s
        // give 30.00 ms.
        log.line("[resources] window_s=%.2f ticks=%d tick_ms_mean=%.2f tick_ms_max=%.2f over50=%d over100=%d start_gap_ms_max=%.2f heap_MiB=%.1f committed_MiB=%.1f max_MiB=%.1f nonheap_MiB=%.1f gc_count_delta=%d gc_ms_delta=%d threads=%d",
                seconds, ticks, (totalTick / 1_000_000.0) / ticks, maxTick / 1_000_000.0, over50, over100,
                maxStartGap / 1_000_000.0, mib(heap.getUsed()), mib(heap.getCommitted()), mib(heap.getMax()),
                mib(memory.getNonHeapMemoryUsage().getUsed()), delta(count, gcCount), delta(time, gcTime),
                ManagementFactory.getThreadMXBean().getThreadCount());

        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() != MemoryType.HEAP) continue;
            // getCollectionUsage returns null for pools that do not support it, and those pools
            // are skipped.
            MemoryUsage usage = pool.getCollectionUsage();
            if (usage != null) log.line("[gc-pool] name=%s last_collection_used_MiB=%.1f", pool.getName(), mib(usage.getUsed()));
        }
        for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
            log.line("[buffers] name=%s count=%d used_MiB=%.1f", pool.getName(), pool.getCount(), mib(pool.getMemoryUsed()));
        }

        for (ServerLevel level : server.m_129785_()) {
            int entities = 0, mobs = 0, noAi = 0;
            EntityPopulationDiag population = new EntityPopulationDiag();
            for (Entity entity : level.m_8583_()) {
                entities++;
                population.accept(entity);
                if (entity instanceof Mob mob) {
                    mobs++;
                    if (mob.m_21525_()) noAi++;
                }
            }
            log.line("[world-resources] dim=%s players=%d loaded_chunks=%d forced_chunks=%d entities=%d mobs=%d noAi=%d",
                    level.m_46472_().m_135782_(), level.m_6907_().size(), level.m_7726_().m_8482_(),
                    level.m_8902_().size(), entities, mobs, noAi);
            population.write(log, level.m_46472_().m_135782_().toString());
        }
        // Reports how long the report itself took, measured from the end of the tick just timed.
        log.line("[resources-cost] sample_ms=%.2f", (System.nanoTime() - now) / 1_000_000.0);
        // The report's own time lies outside every measured tick but can widen the next start gap.
        gcCount = count; gcTime = time; windowStart = now; over100 = over50 = maxStartGap = maxTick = totalTick = ticks = 0;
    }

    /**
     * Negative input, such as an undefined heap max, prints -1; 536,870,912 bytes give 512.0.
     */
    private static double mib(long bytes) { return bytes < 0 ? -1 : bytes / 1.048576e6; }
    /**
     * Returns -1 if either GC reading was undefined.
     */
    private static long delta(long current, long previous) { return current < 0 || previous < 0 ? -1 : current - previous; }

    private static long gcTotal(boolean time) {
        long sum = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            long value = time ? gc.getCollectionTime() : gc.getCollectionCount();
            // One undefined collector makes the whole total -1.
            if (value < 0) return -1;
            sum += value;
        }
        return sum;
    }
}
