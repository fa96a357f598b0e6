package com.alvidor.diag.prof;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

/**
 * Stack sampler for stalled passes only: it samples the server thread's stack while a pass runs
 * longer than {@link #START_MS}, measured from {@link Session#passStartNs}. A burst of
 * {@link #FAST_SAMPLES} samples at {@link #FAST_MS}, then one per {@link #SLOW_MS}. When a sampled
 * pass that lasted at least one second ends, a "stall" event with its duration and sample count
 * is emitted.
 */
final class SlowTickSampler {
    static final long START_MS = 80, FAST_MS = 20, SLOW_MS = 1_000;
    static final int FAST_SAMPLES = 150, MAX_DEPTH = 64, MAX_FRAMES_CACHED = 200_000;

    private final Session session;
    private final Thread thread;
    private volatile boolean running = true;
    /**
     * This map is used only from the sampler thread, so it is not synchronized.
     */
    private final Map<StackTraceElement, Integer> frameIds = new HashMap<>();

    SlowTickSampler(Session session) {
        this.session = session;
        this.thread = new Thread(this::loop, "AlviDor-Profiler-Stacks");
        this.thread.setDaemon(true);
    }

    void start() {
        thread.start();
    }

    void stop() {
        running = false;
        LockSupport.unpark(thread);
    }

    private void loop() {
        long sampledSeq = -1, sampledStart = 0;
        int samples = 0;
        long lastSampleNs = 0;
        while (running) {
            // The state is polled every 10 ms, which bounds how closely the sample gaps are kept.
            LockSupport.parkNanos(10_000_000L);
            long start = session.passStartNs;
            long seq = session.passSeq;
            long now = System.nanoTime();
            // A sampled pass just finished: emit its stall total and rearm.
            if (sampledSeq >= 0 && (start == 0 || seq != sampledSeq)) {
                long ms = (now - sampledStart) / 1_000_000L;
                // Sampled passes shorter than one second end without any event.
                if (ms >= 1_000L) {
                    session.rec.emit(session.rec.ev("stall", session.server.m_129921_())
                        .i(session.key("seq"), sampledSeq).i(session.key("ms"), ms)
                        .i(session.key("samples"), samples));
                }
                sampledSeq = -1;
                samples = 0;
            }
            if (start == 0) continue;
            long ageMs = (now - start) / 1_000_000L;
            if (ageMs < START_MS) continue;
            // A new pass past START_MS starts a fresh count and takes its first sample right away.
            if (sampledSeq != seq) {
                sampledSeq = seq;
                sampledStart = start;
                samples = 0;
                lastSampleNs = 0;
            }
            // The first 150 samples come 20 ms apart, about 3 s of stall, and then one per second.
            long gap = samples < FAST_SAMPLES ? FAST_MS : SLOW_MS;
            if (lastSampleNs != 0 && (now - lastSampleNs) / 1_000_000L < gap) continue;
            lastSampleNs = now;
            sample(seq, (int) ageMs);
            samples++;
        }
    }

    private void sample(long seq, int offsetMs) {
        Thread t = session.mainThread;
        StackTraceElement[] st;
        Thread.State state;
        try {
            st = t.getStackTrace();
            state = t.getState();
        } catch (Throwable ex) {
            return; // a missed sample is fine
        }
        if (seq != session.passSeq) return; // the pass changed while collecting: stale frames
        int n = Math.min(st.length, MAX_DEPTH);
        int[] frames = new int[n]; // top-first
        for (int i = 0; i < n; i++) frames[i] = frameId(st[i]);
        session.rec.stack(seq, offsetMs, state.ordinal(), frames);
    }

    private int frameId(StackTraceElement element) {
        Integer id = frameIds.get(element);
        if (id != null) return id;
        int v = session.key(element.getClassName() + "." + element.getMethodName()
            + ":" + element.getLineNumber());
        // Past 200_000 cached frames, new frames are keyed on every sample instead of being
        // stored.
        if (frameIds.size() < MAX_FRAMES_CACHED) frameIds.put(element, v);
        return v;
    }
}
