package com.alvidor.diag;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;

/**
 * Счёт аллокаций текущего треда через {@link ThreadMXBean}; без поддержки JVM всё считается нулём.
 */
public final class Alloc {

    private Alloc() {
    }

    /**
     * Null when the bean lacks allocation counting or has it disabled. In that case now() is
     * always 0 and bodies never grows.
     */
    private static final ThreadMXBean TB = bean();

    private static ThreadMXBean bean() {
        try {
            if (ManagementFactory.getThreadMXBean() instanceof ThreadMXBean tb
                && tb.isThreadAllocatedMemorySupported() && tb.isThreadAllocatedMemoryEnabled()) return tb;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** Накопленные байты тел. */
    private static long bodies;

    /** Байты, выделенные этим тредом; {@code since = now()} до цикла, {@code bodies(since)} после. */
    public static long now() {
        return TB == null ? 0L : TB.getCurrentThreadAllocatedBytes();
    }

    public static void bodies(long since) {
        // since must come from now() on the same thread, because the counter is per thread.
        bodies += now() - since;
    }

    /** Отдаёт накопленное и обнуляет счётчик. */
    public static long takeBodies() {
        long b = bodies;
        bodies = 0L;
        return b;
    }
}
