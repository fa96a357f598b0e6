package com.alvidor.diag.prof;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Measures how much longer than 1 ms a sleep really took. When the overshoot
 * reaches 20 ms the stretch is recorded as a hiccup: time in which the
 * process did not get to run.
 *
 * The thread runs at maximum priority.
 */
final class Hiccup {

    /** Overshoot below this is treated as jitter, not a stall. */
    static final long MIN_MS = 20;
    /** Overshoot at or above this is also a process_stop event. */
    static final long EVENT_MS = 200;

    private final Session s;
    private final Thread thread;
    private volatile boolean running = true;

    private final AtomicLong total = new AtomicLong();
    private final AtomicLong maxMsWindow = new AtomicLong();

    Hiccup(Session s) {
        this.s = s;
        this.thread = new Thread(this::loop, "AlviDor-Profiler-Hiccup");
        this.thread.setDaemon(true);
        // Without this, interrupt could still leave the loop sleeping for up to 1 ms before it
        // sees the flag.
        this.thread.setPriority(Thread.MAX_PRIORITY);
    }

    void start() {
        thread.start();
    }

    void stop() {
        // The flag is cleared before the interrupt, so the catch below sees false and returns.
        running = false;
        thread.interrupt();
    }

    long totalNs() {
        return total.get();
    }

    /** Max pause since the last read: resets on read. */
    long takeMaxMs() {
        return maxMsWindow.getAndSet(0);
    }

    private void loop() {
        while (running) {
            long t = System.nanoTime();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // A stray interrupt only cuts the sleep short. The overshoot then comes out
                // negative and the round is skipped.
                if (!running) {
                    return;
                }
            }
            long now = System.nanoTime();
            // Overshoot beyond the 1 ms asked for. Example: a sleep that returns after 25 ms gives
            // 24 ms, which is recorded.
            long over = now - t - 1_000_000L;
            if (over < MIN_MS * 1_000_000L) {
                continue;
            }
            // The stall runs from when the sleep should have ended until now.
            long startUs = s.rec.us(t + 1_000_000L);
            long endUs = s.rec.us(now);
            s.rec.hiccup(startUs, endUs);
            total.addAndGet(over);
            // Whole ms, truncated: 20.9 ms counts as 20.
            long ms = over / 1_000_000L;
            // Holds the largest pause until takeMaxMs reads it and resets it to 0.
            maxMsWindow.accumulateAndGet(ms, Math::max);
            if (ms >= EVENT_MS) {
                s.rec.emit(s.rec.ev("process_stop", s.server.m_129921_())
                        .i(s.key("ms"), ms));
            }
        }
    }
}
