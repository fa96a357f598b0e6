package com.alvidor.alife;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Isolation for sim steps: a throwing step does not propagate. After
 * {@value #TRIP_AFTER} errors in a row a step sits out {@value #QUARANTINE_TICKS}
 * ticks, then runs again: a success clears the strikes, another
 * {@value #TRIP_AFTER} in a row re-quarantine it.
 *
 * <p>{@link #report} fires on the first failure in a row and every time a
 * step is quarantined. {@link VirtualMachineError}s are re-thrown.
 *
 * <p>Every step's wall-clock cost is measured; a call of at least
 * {@link #SLOW_NS} is passed to the {@link #onSlow} sink, if set. */
public final class SimGuard {
    public static final int  TRIP_AFTER = 3;
    public static final long QUARANTINE_TICKS = 6_000L;

    public static final class Step {
        public int  failsInRow;
        public long totalFails;
        public long runs;
        /**
         * MIN_VALUE means a new step is never treated as quarantined.
         */
        public long quarantinedUntil = Long.MIN_VALUE;
        /** Class + message of the most recent failure. */
        public String lastError = "";
    }

    /**
     * Insertion order is first-run order, and steps() hands out this same live map.
     */
    private final Map<String, Step> steps = new LinkedHashMap<>();
    private final BiConsumer<String, Throwable> report;

    /** A single call taking at least this long (100ms) counts as slow. */
    public static final long SLOW_NS = 100_000_000L;
    /** Receives the step name and duration in ms of a slow call; may be unset. */
    private BiConsumer<String, Long> slow;

    public SimGuard onSlow(BiConsumer<String, Long> sink) { this.slow = sink; return this; }

    public SimGuard(BiConsumer<String, Throwable> report) { this.report = report; }

    /** Run {@code body} under guard. A throw is reported (if it's the first in
     *  a row) and counted; at {@link #TRIP_AFTER} in a row the step is
     *  quarantined until {@code now + }{@link #QUARANTINE_TICKS}. @return
     *  whether the body finished. */
    public boolean run(String name, long now, Runnable body) {
        Step s = steps.computeIfAbsent(name, n -> new Step());
        // A quarantined call is skipped without touching any counter.
        if (now < s.quarantinedUntil) return false;
        long t0 = System.nanoTime();
        try {
            body.run();
            long ns = System.nanoTime() - t0;
            // Only successful calls reach the slow sink. The duration is truncated to whole ms, so
            // 150,500,000 ns reports 150.
            if (ns >= SLOW_NS && slow != null) slow.accept(name, ns / 1_000_000L);
            // runs counts successes only; failures go to totalFails.
            s.runs++;
            s.failsInRow = 0;
            return true;
        } catch (Throwable t) {
            // JVM errors are not sim failures: rethrow them.
            if (t instanceof VirtualMachineError vm) throw vm;
            s.failsInRow++;
            s.totalFails++;
            s.lastError = t.getClass().getSimpleName() + ": " + t.getMessage();
            if (s.failsInRow == 1) report.accept(name, t); // first in a row: show it
            if (s.failsInRow >= TRIP_AFTER) {
                s.quarantinedUntil = now + QUARANTINE_TICKS;
                // Reset so the step gets another TRIP_AFTER attempts after quarantine, and its
                // first failure after that is reported again.
                s.failsInRow = 0;
                // The message gives the quarantine in seconds: 6000 ticks / 20 = 300.
                report.accept(name + " → карантин " + (QUARANTINE_TICKS / 20) + " с", t);
            }
            return false;
        }
    }

    /** step -> counters, in registration order. */
    public Map<String, Step> steps() { return steps; }
}
