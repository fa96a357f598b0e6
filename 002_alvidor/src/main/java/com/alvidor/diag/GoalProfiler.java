/*
 * Accumulates, per goal name, nanosecond time and call counts for canUse checks and tick work, fed
 * by addCanUse and addTick only while enabled is true. Every access to the shared map happens
 * under a lock on ROWS. snapshot copies the cumulative values, and report turns them into
 * per-second rates over the window since class load or the last reset, heaviest goals first.
 */
package com.alvidor.diag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Встроенный профилировщик целей ИИ: выключен по умолчанию, включается флагом {@link #enabled}.
 *  Считает для каждой цели раздельно проверки {@code canUse} и работу {@code tick}
 *  (наносекунды) + запуски. Доступ к данным синхронизирован. */
public final class GoalProfiler {
    private GoalProfiler() {}

    /** Рубильник сбора: пока выключен, {@link #addCanUse}/{@link #addTick} сразу возвращаются. */
    public static volatile boolean enabled;

    /**
     * Mutable counters; fields change only while ROWS is locked.
     */
    private static final class Row {
        long canUseNanos, tickNanos, canUseCalls, tickCalls, starts;
    }

    private static final Map<String, Row> ROWS = new HashMap<>();
    /**
     * Start of the measurement window, read and reset only under the ROWS lock.
     */
    private static long sinceMs = System.currentTimeMillis();

    /**
     * Caller must hold the ROWS lock because HashMap is not thread-safe; the first call for a name
     * creates a zeroed row.
     */
    private static Row row(String name) {
        return ROWS.computeIfAbsent(name, n -> new Row());
    }

    public static void addCanUse(String goal, long nanos, boolean accepted) {
        // The flag is checked before locking, so disabled calls never take the lock.
        if (!enabled) return;
        synchronized (ROWS) {
            Row r = row(goal);
            r.canUseNanos += nanos;
            r.canUseCalls++;
            // A start is counted for each canUse check whose result was accepted.
            if (accepted) r.starts++;
        }
    }

    public static void addTick(String goal, long nanos) {
        if (!enabled) return;
        synchronized (ROWS) {
            Row r = row(goal);
            r.tickNanos += nanos;
            r.tickCalls++;
        }
    }

    /** Снимок «цель → [canUseNanos, tickNanos, canUseCalls, tickCalls]» (накопительные значения). */
    public static Map<String, long[]> snapshot() {
        Map<String, long[]> out = new HashMap<>();
        synchronized (ROWS) {
            for (Map.Entry<String, Row> e : ROWS.entrySet()) {
                Row r = e.getValue();
                // The starts counter is not part of the snapshot array.
                out.put(e.getKey(), new long[]{r.canUseNanos, r.tickNanos, r.canUseCalls, r.tickCalls});
            }
        }
        return out;
    }

    public static void reset() {
        synchronized (ROWS) {
            ROWS.clear();
            sinceMs = System.currentTimeMillis();
        }
    }

    /** Сводка по тяжести: мсек/сек на проверки и на работу, вызовов/сек, запусков. */
    public static List<String> report(int limit) {
        List<String> out = new ArrayList<>();
        synchronized (ROWS) {
            // The 1 ms floor prevents division by zero right after reset; for example, 2500 ms
            // elapsed gives 2.5 s.
            double seconds = Math.max(0.001, (System.currentTimeMillis() - sinceMs) / 1000.0);
            List<Map.Entry<String, Row>> rows = new ArrayList<>(ROWS.entrySet());
            rows.sort((a, b) -> Long.compare(
                    b.getValue().canUseNanos + b.getValue().tickNanos,
                    a.getValue().canUseNanos + a.getValue().tickNanos));
            out.add(String.format(Locale.ROOT,
                    "цели ИИ за %.1f с — мс/с: всего (проверки + работа), вызовов/с",
                    seconds));
            int n = 0;
            for (Map.Entry<String, Row> e : rows) {
                // With a limit of zero or less, only the header line is produced.
                if (n++ >= limit) break;
                Row r = e.getValue();
                // For example, 5,000,000 ns total over 2.5 s is 5 ms / 2.5 = 2.00 ms/s.
                double all = (r.canUseNanos + r.tickNanos) / 1e6 / seconds;
                out.add(String.format(Locale.ROOT,
                        "  %-34s %6.2f = %5.2f + %5.2f | проверок %6.0f/с, работ %6.0f/с, стартов %d",
                        e.getKey(), all, r.canUseNanos / 1e6 / seconds, r.tickNanos / 1e6 / seconds,
                        r.canUseCalls / seconds, r.tickCalls / seconds, r.starts));
            }
            // The empty-state note follows the header line.
            if (rows.isEmpty()) out.add("  (пусто — сбор был выключен или мобов нет)");
            return out;
        }
    }
}
