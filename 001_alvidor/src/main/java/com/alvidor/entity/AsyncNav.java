package com.alvidor.entity;

import com.alvidor.AlviDor;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * Асинхронный A*: {@code PathFinder.m_77427_} считается на воркерах поверх
 * снимка {@link net.minecraft.world.level.PathNavigationRegion}.
 *
 *  <ul>
 *    <li>двуступенчатый поиск (обычный + повторный с множителем deepMult);</li>
 *    <li>N воркеров делят одну очередь;</li>
 *    <li><b>приоритет</b>: обычные задачи — в хвост;
 *        {@link #enqueue} с {@code priority=true} — в голову;</li>
 *    <li><b>отмена</b>: отменённые задачи воркер пропускает.</li>
 *  </ul>
 */
public final class AsyncNav {

    // Половина ядер минус одно, в пределах 2..6.
    private static final int THREADS = Math.max(2, Math.min(6,
            Runtime.getRuntime().availableProcessors() / 2 - 1));
    /** Мягкий потолок очереди для обычных задач. */
    private static final int QUEUE_SOFT_CAP = 512;
    /**
     * Search and job failures share this limit; after the 25th failure async search is turned off,
     * and only the first three failures are logged with a stack trace.
     */
    private static final int MAX_ERRORS = 25;

    // Приоритетные задачи — в голову очереди, обычные — в хвост.
    private static final java.util.concurrent.LinkedBlockingDeque<Task> QUEUE = new java.util.concurrent.LinkedBlockingDeque<>();
    /**
     * Never reset, so the limit counts failures across the whole run.
     */
    private static final java.util.concurrent.atomic.AtomicInteger ERRORS = new java.util.concurrent.atomic.AtomicInteger();
    /** Завершено задач с последнего вызова {@link #telemetry()}. */
    private static final java.util.concurrent.atomic.AtomicLong COMPLETED = new java.util.concurrent.atomic.AtomicLong();

    /**
     * Only ever set to false, in workerError; nothing in this class turns it back on.
     */
    private static volatile boolean enabled = true;
    private static volatile boolean workersStarted = false;

    private AsyncNav() {}

    /** false — асинхронный поиск выключен после слишком многих ошибок воркеров. */
    public static boolean enabled() {
        return enabled;
    }

    /** Есть ли место в очереди под задачу: приоритетная пролезает ВСЕГДА,
     *  обычная стоит у мягкого потолка. */
    public static boolean hasCapacity(boolean priority) {
        // Priority tasks bypass the cap, so the queue can grow past 512. The cap applies only to
        // callers that check here before enqueueing.
        return priority || QUEUE.size() < QUEUE_SOFT_CAP;
    }

    /** [глубина_очереди, завершено_с_прошлого_вызова] — счётчик завершённых
     *  сбрасывается при каждом вызове. */
    public static long[] telemetry() {
        // getAndSet makes each completion count for exactly one telemetry call.
        long done = COMPLETED.getAndSet(0L);
        return new long[]{QUEUE.size(), done};
    }

    /** Отмена всех задач в очереди. */
    public static void clearAll() {
        // Tasks removed here never get done set to true, so anyone polling isDone must also check
        // cancelled.
        Task t;
        while ((t = QUEUE.pollFirst()) != null) t.cancelled = true; // уже взятые воркером — добьются и сойдут сами
    }

    /**
     * Поставить задачу; приоритетная — в голову очереди.
     */
    public static void enqueue(Task t, boolean priority) {
        ensureWorkers();
        // Priority tasks go to the head, so among them the newest runs first: B queued after A
        // runs before A.
        if (priority) QUEUE.offerFirst(t); else QUEUE.offerLast(t);
    }

    /**
     * Synchronized together with the flag, so the workers start only once even if several threads
     * enqueue at the same moment.
     */
    private static synchronized void ensureWorkers() {
        if (workersStarted) return;
        workersStarted = true;
        for (int i = 0; i < THREADS; i++) {
            Thread t = new Thread(AsyncNav::workerLoop, "AlviDor-Path-" + i);
            // Daemon threads do not keep the JVM alive at shutdown.
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            t.start();
        }
        AlviDor.LOGGER.info("[NAV] асинхронный патфайндинг: {} воркеров", THREADS);
    }

    private static void workerLoop() {
        while (true) {
            Task t;
            try {
                // An interrupt ends this worker for good; workersStarted stays true, so it is
                // never replaced.
                t = QUEUE.takeFirst();
            } catch (InterruptedException e) {
                return;
            }
            // A cancelled task ends with done set and a null result, and it is not counted in
            // COMPLETED.
            if (t.cancelled) { t.done = true; continue; }
            if (t.job != null) {
                try {
                    t.job.run(); // произвольная задача вместо поиска пути
                } catch (Throwable e) {
                    workerError(e);
                }
                // done is set even after an exception, so pollers never wait forever.
                t.done = true;
                COMPLETED.incrementAndGet();
                continue;
            }
            Path p = null;
            try {
                p = compute(t);
            } catch (Throwable e) {
                workerError(e);
            }
            t.result = p;
            t.done = true;    // happens-before: result пишется до done (volatile)
            COMPLETED.incrementAndGet();
        }
    }

    /** Двуступенчатый поиск: обычный, а при неудаче — повторный с множителем deepMult. */
    private static Path compute(Task t) {
        Path p = new PathFinder(evaluator(), t.maxVisitedNodes)
                .m_77427_(t.region, t.mob, t.targets, t.followRange, t.accuracy, t.visitedMult);
        // The second pass runs only when the first result is null or m_77403_ is false, deepMult
        // is positive, and the task was not cancelled meanwhile.
        if ((p == null || !p.m_77403_()) && t.deepMult > 0f && !t.cancelled) {
            t.usedDeep = true;
            // Same node cap, but the visited multiplier is scaled: visitedMult 1.0 with deepMult
            // 4.0 gives 4.0.
            Path deep = new PathFinder(evaluator(), t.maxVisitedNodes)
                    .m_77427_(t.region, t.mob, t.targets, t.followRange, t.accuracy,
                            t.visitedMult * t.deepMult);
            // The deep path wins if the first pass found nothing, or if the deep path has
            // m_77403_; otherwise the first, possibly partial, path is kept.
            if (deep != null && (p == null || deep.m_77403_())) return deep;
        }
        return p;
    }

    /**
     * A fresh instance on every call means workers running at the same time never share an
     * evaluator.
     */
    private static WalkNodeEvaluator evaluator() {
        // Свой evaluator на каждый поиск.
        WalkNodeEvaluator eval = new com.alvidor.entity.ai.locomotion.KenshiNodeEvaluator();
        eval.m_77351_(true);
        eval.m_77355_(true);
        eval.m_77358_(true);
        return eval;
    }

    private static void workerError(Throwable e) {
        int n = ERRORS.incrementAndGet();
        if (n <= 3) AlviDor.LOGGER.warn("[NAV] ошибка асинхронного поиска ({}/{}):",
                n, MAX_ERRORS, e);
        // The check on enabled keeps a queue that was already disabled from being cleared again on
        // later errors.
        if (n >= MAX_ERRORS && enabled) {
            enabled = false;
            clearAll(); // задачи в очереди больше не ждать
            AlviDor.LOGGER.error("[NAV] слишком много ошибок асинхронного A* — "
                    + "выключаю, возврат к синхронному поиску");
        }
    }

    public static final class Task {
        final PathNavigationRegion region;
        final Mob mob;
        final Set<BlockPos> targets;
        final float followRange;
        public final int accuracy;
        final float visitedMult;
        final float deepMult;
        final int maxVisitedNodes;
        /** Для диагностики: откуда ищут. */
        public final BlockPos probeOrigin;
        /**
         * For a job task every search field is null or zero, and compute is never called.
         */
        final Runnable job; // произвольная задача (!= null) — поля поиска пустые

        public volatile boolean cancelled;
        /** true — запускался повторный проход с deepMult. */
        public volatile boolean usedDeep;
        private volatile Path result;
        private volatile boolean done;

        public Task(PathNavigationRegion region, Mob mob, Set<BlockPos> targets,
                    float followRange, int accuracy, float visitedMult, float deepMult,
                    int maxVisitedNodes, BlockPos probeOrigin) {
            this.region = region;
            this.mob = mob;
            this.targets = targets;
            this.followRange = followRange;
            this.accuracy = accuracy;
            this.visitedMult = visitedMult;
            this.deepMult = deepMult;
            this.maxVisitedNodes = maxVisitedNodes;
            this.probeOrigin = probeOrigin;
            this.job = null;
        }

        /** Произвольная задача вместо поиска пути. */
        public Task(Runnable job) {
            this.region = null;
            this.mob = null;
            // An empty set rather than null, so matches() works on job tasks too.
            this.targets = Set.of();
            this.followRange = 0;
            this.accuracy = 0;
            this.visitedMult = 0;
            this.deepMult = 0;
            this.maxVisitedNodes = 0;
            this.probeOrigin = null;
            this.job = job;
        }

        public boolean isDone() { return done; }
        public Path result() { return result; } // null при ошибке/отмене
        /** Тот же набор целей (сравнение через equals). */
        public boolean matches(Set<BlockPos> other) { return targets.equals(other); }
    }
}
