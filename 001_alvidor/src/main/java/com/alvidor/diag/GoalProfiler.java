package com.alvidor.diag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Учёт стоимости целей ИИ по имени цели: время и число вызовов {@code canUse} и
 * {@code tick}, плюс число стартов.
 *
 * <p>Разбираем на две части <b>нарочно</b>: {@code canUse} — это проверки, которые идут
 * и у простаивающих целей, а {@code tick} — работа уже запущенной цели. Без этой пары
 * «цель дорогая, когда работает» и «цель дорогая, даже когда только проверяется» не
 * различить.
 *
 * <p>Сбор идёт только при {@link #enabled}; при выключенном {@code addCanUse}/{@code addTick}
 * ничего не делают.
 */
public final class GoalProfiler {

    /** Включён ли сбор. ВЫКЛ по умолчанию. */
    public static volatile boolean enabled = false;

    private GoalProfiler() {}

    private static final class Row {
        /** Суммарное время проверок {@code canUse}. */
        long canUseNs;
        /** Суммарное время {@code tick}. */
        long tickNs;
        long canUseCalls;
        long tickCalls;
        /** Сколько проверок {@code canUse} вернули {@code true} — старты цели. */
        long starts;
    }

    /**
     * A plain HashMap. Every read and write happens while holding the ROWS monitor.
     */
    private static final Map<String, Row> ROWS = new HashMap<>();
    /**
     * Set at class load, so a report before the first reset() covers the time since then.
     */
    private static long sinceMs = System.currentTimeMillis();

    private static Row row(String g) {
        Row r = ROWS.get(g);
        if (r == null) { r = new Row(); ROWS.put(g, r); }
        return r;
    }

    /** {@code ongoing} — {@code canUse} вернул {@code true}; считается стартом. */
    public static void addCanUse(String goal, long ns, boolean ongoing) {
        // enabled is read outside the lock. Turning it off keeps the rows already collected.
        if (!enabled) return;
        synchronized (ROWS) {
            Row r = row(goal);
            r.canUseNs += ns;
            r.canUseCalls++;
            if (ongoing) r.starts++;
        }
    }

    public static void addTick(String goal, long ns) {
        if (!enabled) return;
        synchronized (ROWS) {
            Row r = row(goal);
            r.tickNs += ns;
            r.tickCalls++;
        }
    }

    public static void reset() {
        synchronized (ROWS) { ROWS.clear(); sinceMs = System.currentTimeMillis(); }
    }

    /**
     * Отчёт, дорогие сверху, с уже нормированными «мс/с».
     * Делит на реальное прошедшее время с {@link #reset()}, так что промежуток не важен.
     */
    public static List<String> report(int showTop) {
        List<String> out = new ArrayList<>();
        synchronized (ROWS) {
            // The 0.001 s floor avoids dividing by zero when a report comes right after reset().
            double sec = Math.max(0.001, (System.currentTimeMillis() - sinceMs) / 1000.0);
            List<Map.Entry<String, Row>> rows = new ArrayList<>(ROWS.entrySet());
            // Sorted by total nanoseconds, checks plus work, largest first.
            rows.sort((a, b) -> Long.compare(b.getValue().canUseNs + b.getValue().tickNs,
                                             a.getValue().canUseNs + a.getValue().tickNs));
            out.add(String.format(Locale.ROOT,
                    "цели ИИ за %.1f с — мс/с: всего (проверки + работа), вызовов/с",
                    sec));
            int shown = 0;
            for (Map.Entry<String, Row> e : rows) {
                // With showTop of 0 or less, only the header line is produced.
                if (shown++ >= showTop) break;
                Row r = e.getValue();
                // Example: 5_000_000 ns over 10 s gives 0.5 ms/s.
                double total = (r.canUseNs + r.tickNs) / 1e6 / sec;
                out.add(String.format(Locale.ROOT,
                        "  %-34s %6.2f = %5.2f + %5.2f | проверок %6.0f/с, работ %6.0f/с, стартов %d",
                        e.getKey(), total,
                        r.canUseNs / 1e6 / sec,
                        r.tickNs / 1e6 / sec,
                        r.canUseCalls / sec,
                        r.tickCalls / sec,
                        r.starts));
            }
            // The empty note appears only when there are no rows at all, not when showTop cuts
            // every row.
            if (rows.isEmpty()) out.add("  (пусто — сбор был выключен или мобов нет)");
        }
        return out;
    }
}
