package com.alvidor.diag;

/**
 * Сторож зависания фоновых потоков.
 *
 * Периодически (раз в {@value #POLL_MS} мс) проверяет, жив ли наблюдаемый поток и давно ли он
 * сообщал о себе через {@link #beat()}. Если поток молчит дольше порога — в лог пишется снимок его
 * стека, а затем (при восстановлении) короткое «поток ожил».
 *
 * Наблюдаемому потоку ничего делать не нужно, кроме вызова {@link #beat()} между единицами работы.
 */
public final class StallWatchdog {

    private static final long POLL_MS = 250L;

    private final String label;
    private final Thread target;
    private final long thresholdMs;
    private final DiagLog log;

    /**
     * Written by the watched thread in beat() and read by the watchdog thread, hence volatile.
     * Starting at construction time means the first stall is measured from creation.
     */
    private volatile long lastBeatNanos = System.nanoTime();
    private volatile boolean stopped = false;

    /**
     * Touched only by the watchdog thread, so it needs no volatile.
     */
    private boolean reported = false;

    private StallWatchdog(String label, Thread target, long thresholdMs, DiagLog log) {
        this.label = label;
        this.target = target;
        this.thresholdMs = thresholdMs;
        this.log = log;
    }

    /** Запускает демон-сторож для {@code target} с порогом молчания {@code thresholdMs}. */
    public static StallWatchdog start(String label, Thread target, long thresholdMs, DiagLog log) {
        StallWatchdog wd = new StallWatchdog(label, target, thresholdMs, log);
        Thread t = new Thread(wd::loop, "kenshi-stall-watchdog-" + label);
        // Daemon, so a running watchdog never keeps the JVM from exiting.
        t.setDaemon(true);
        t.start();
        log.line("[watchdog] %s: сторож запущен, порог %d мс", label, thresholdMs);
        return wd;
    }

    /** Признак работы: вызывать между единицами работы наблюдаемого потока. */
    public void beat() {
        lastBeatNanos = System.nanoTime();
    }

    /** Останавливает сторож (поток завершается сам). */
    public void stop() {
        stopped = true;
    }

    private void loop() {
        while (!stopped) {
            try {
                // stop() takes effect only after the current sleep, so the loop may run up to 250
                // ms longer.
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (!target.isAlive()) {
                log.line("[watchdog] %s: наблюдаемый поток умер", label);
                return;
            }
            // Example: 1_500_000_000 ns since the last beat gives 1500 ms. A stall is noticed up
            // to POLL_MS after it crosses the threshold.
            long stalledMs = (System.nanoTime() - lastBeatNanos) / 1_000_000L;
            if (stalledMs >= thresholdMs) {
                // Only one dump per stall. The flag is cleared and "alive again" is logged once,
                // when beats resume.
                if (!reported) {
                    reported = true;
                    dump(stalledMs);
                }
            } else if (reported) {
                reported = false;
                log.line("[watchdog] %s: поток ожил", label);
            }
        }
    }

    private void dump(long stalledMs) {
        StringBuilder sb = new StringBuilder();
        sb.append("[watchdog] ").append(label).append(": ПОТОК СТОИТ ").append(stalledMs)
                .append(" мс, состояние=").append(target.getState()).append(", стек:");
        for (StackTraceElement el : target.getStackTrace()) {
            sb.append("\n      at ").append(el);
        }
        log.line(sb.toString());
    }
}
