package com.alvidor.mob;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Пул системных потоков (R05).
 * <p>
 * Рабочих 2–8, от половины ядер процессора. Поток пула: предсказуемое имя
 * (для диагностики), daemon (не держит JVM), обычный приоритет.
 * <p>
 * В dev ({@code FMLEnvironment.production == false}) или с флагом
 * {@code -Dalvidor.sysGuard} {@link #checkWorldAccess} бросает исключение,
 * если к живому миру обращаются из потока пула.
 */
public final class SystemThreads {

    private SystemThreads() {}

    /** Включена ли проверка доступа к миру: в dev или по флагу. */
    public static final boolean GUARD =
            !FMLEnvironment.production || Boolean.getBoolean("alvidor.sysGuard");

    // 2–8, половина ядер
    static final int THREADS = Math.max(2, Math.min(8,
            Runtime.getRuntime().availableProcessors() / 2));

    /**
     * volatile lets the double-checked lazy init publish a fully built pool to other threads.
     */
    private static volatile ForkJoinPool pool;

    /** Поток пула системы. */
    private static final class SysThread extends ForkJoinWorkerThread {
        SysThread(ForkJoinPool pool) {
            super(pool);
            setName("AlviDor-Sys-" + getPoolIndex());
            setDaemon(true);
            setPriority(Thread.NORM_PRIORITY);
        }
    }

    /** Пул, создаётся лениво при первом обращении. */
    public static ForkJoinPool pool() {
        // The fast path does a single volatile read.
        ForkJoinPool p = pool;
        if (p == null) {
            synchronized (SystemThreads.class) {
                if (pool == null) {
                    // For THREADS, 4 cores give max(2, min(8, 2)) = 2, 12 cores give 6, and 32
                    // cores cap at 8. false keeps the default LIFO mode for local queues.
                    pool = new ForkJoinPool(THREADS,
                            SysThread::new, null, false);
                }
                p = pool;
            }
        }
        return p;
    }

    /**
     * Сторож при доступе к живому миру: из потока пула мир читать нельзя,
     * {@code ServerLevel} не потокобезопасен.
     */
    public static void checkWorldAccess() {
        // The test is on the thread class, so only workers of this pool trip it. With GUARD false
        // it costs only a constant read.
        if (GUARD && (Thread.currentThread() instanceof SysThread)) {
            throw new IllegalStateException("[R05] система читает живой мир из потока "
                    + Thread.currentThread().getName() + " — только снимок (WorldSnapshot); мир — в apply()");
        }
    }
}
