/*
 * Runs A* path searches and plain Runnable jobs on a small pool of daemon threads that all take
 * from one shared deque. enqueue starts the pool on first use and puts priority tasks at the
 * front. Each worker skips a cancelled task or one whose mob m_213877_ returns true, otherwise
 * runs the job or compute/search. It then writes the result and sets done, and callers poll isDone
 * before reading result. Workers add to shared counters that the telemetry methods read and reset
 * to zero. After MAX_ERRORS worker exceptions, enabled turns false and the queue is emptied.
 */
package com.alvidor.entity;

import com.alvidor.AlviDor;
import com.alvidor.entity.ai.path.KPathFinder;
import com.alvidor.entity.ai.path.KenshiNodeEvaluator;
import com.alvidor.entity.ai.path.MoveProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Асинхронная очередь навигации: A* считается на отдельных потоках-воркерах,
 * а результат забирается из задачи.
 */
public final class AsyncNav {

    /**
     * A quarter of the available processors, clamped to 1..4: 8 cores give 2, 2 cores give 0 and
     * so 1, 32 cores give 8 and so 4.
     */
    private static final int THREADS =
            Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 4));
    /** Мягкое ограничение очереди: сверх него не-приоритетные задачи не принимаются
     *  (см. {@link #hasCapacity}). */
    private static final int QUEUE_SOFT_CAP = 512;
    /** После стольких исключений воркеров асинхронный поиск выключается. */
    private static final int MAX_ERRORS = 25;

    /**
     * A deque so that priority tasks can go to the front; it has no bound, and the soft cap is
     * only checked by hasCapacity.
     */
    private static final LinkedBlockingDeque<Task> QUEUE = new LinkedBlockingDeque<>();
    /**
     * Only ever incremented, so the error limit counts over the whole process lifetime.
     */
    private static final AtomicInteger ERRORS = new AtomicInteger();
    /**
     * Counts job and search tasks that ran, not skipped ones; telemetry() resets it.
     */
    private static final AtomicLong COMPLETED =
            new AtomicLong();
    /** Счётчики воркеров, накапливаемые до прочтения телеметрии. */
    private static final AtomicLong SKIPPED =
            new AtomicLong();
    /**
     * Time spent in compute, which includes the second (deep) pass.
     */
    private static final AtomicLong WORK_NANOS =
            new AtomicLong();
    /**
     * Counts compute calls, found or not, not found paths.
     */
    private static final AtomicLong WORK_PATHS =
            new AtomicLong();
    /**
     * Sum of nodes visited by both passes of each search.
     */
    private static final AtomicLong WORK_NODES =
            new AtomicLong();
    /** Статистика по источнику задачи: {@code [0]=число поисков, [1]=время нс,
     *  [2]=неудач, [3]=глубоких, [4]=время неудач нс, [5]=суммарная дистанция
     *  до цели, [6]=неудач NO_GOAL, [7]=неудач BUDGET, [8]=прочих неудач}. */
    private static final ConcurrentHashMap<String, long[]> BY_WHO =
            new ConcurrentHashMap<>();

    /** Сбрасывается после {@link #MAX_ERRORS} ошибок воркеров. */
    private static volatile boolean enabled = true;
    /**
     * Only read and written inside the synchronized ensureWorkers.
     */
    private static volatile boolean workersStarted = false;

    private AsyncNav() {}

    public static boolean enabled() { return enabled; }

    /**
     * Priority tasks are always admitted; the size is a snapshot, so concurrent enqueues can still
     * push the queue past 512.
     */
    public static boolean hasCapacity(boolean priority) {
        return priority || QUEUE.size() < QUEUE_SOFT_CAP;
    }

    /** Текущая длина очереди и число выполненных с прошлого чтения задач. */
    public static long[] telemetry() {
        // getAndSet(0) means each call consumes the count, so two readers split it between them.
        long done = COMPLETED.getAndSet(0);
        return new long[] { QUEUE.size(), done };
    }

    /** Телеметрия воркеров: время работы (нс), число путей, число узлов,
     *  пропущенных задач и длина очереди; сбрасывает счётчики. */
    public static long[] workTelemetry() {
        // Each counter is reset on its own, so a search ending between these reads can have its
        // time in one window and its path in the next.
        long nanos = WORK_NANOS.getAndSet(0);
        long paths = WORK_PATHS.getAndSet(0);
        long nodes = WORK_NODES.getAndSet(0);
        long skipped = SKIPPED.getAndSet(0);
        return new long[] { nanos, paths, nodes, skipped, QUEUE.size() };
    }

    /** Разбивка времени A* по источникам задач: строки по убыванию суммарного
     *  времени; сбрасывает накопленное. */
    public static List<String> whoTelemetry(int top) {
        // The rows keep references to the live arrays, so a worker update after this copy still
        // shows up here; updates after clear go into new arrays.
        ArrayList<Map.Entry<String, long[]>> rows =
                new ArrayList<>(BY_WHO.entrySet());
        BY_WHO.clear();
        // Sorted by total search time, v[1], largest first.
        rows.sort((a, b) -> Long.compare(b.getValue()[1], a.getValue()[1]));
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < Math.min(top, rows.size()); i++) {
            long[] v = rows.get(i).getValue();
            // Averages guard their divisor with Math.max(1, …): v[0]=4 and v[1]=10,000,000 ns
            // print as 4×2.5 ms, and zero failures print 0.0 ms instead of dividing by zero.
            out.add(String.format(Locale.ROOT,
                    "%s %d×%.1f мс (неудач %d по %.1f мс: цель не стоячая %d, бюджет %d,"
                            + " пути нет %d; глубоких %d, шаг ~%d бл)",
                    rows.get(i).getKey(), v[0], v[1] / 1e6 / Math.max(1, v[0]),
                    v[2], v[4] / 1e6 / Math.max(1, v[2]),
                    v[6], v[7], v[8],
                    v[3], v[5] / Math.max(1, v[0])));
        }
        return out;
    }

    /** Метка задачи для разбивки: класс выполняемой цели движения моба,
     *  у проб — с префиксом. */
    public static String whoOf(Mob mob, boolean probe) {
        // Used when the mob is not a KenshiMobBase or no goal passes the check below.
        String goal = "без цели";
        if (mob instanceof KenshiMobBase kenshi) {
            // The first wrapped goal that passes m_7620_ and has the MOVE flag names the task,
            // using the wrapped goal's simple class name.
            for (WrappedGoal w
                    : kenshi.f_21345_.m_148105_()) {
                if (w.m_7620_()
                        && w.m_7684_().contains(Goal.Flag.MOVE)) {
                    goal = w.m_26015_().getClass().getSimpleName();
                    break;
                }
            }
        }
        // The prefix keeps probe searches in separate telemetry rows from ordinary ones.
        return probe ? "проба:" + goal : goal;
    }

    /** Отменяет и убирает все задачи очереди; потоки не перезапускаются. */
    public static void clearAll() {
        // Only tasks still in the queue are flagged; one a worker has already taken keeps running.
        Task t;
        while ((t = QUEUE.pollFirst()) != null) t.cancelled = true;
    }

    /**
     * Поставить задачу на расчёт. Приоритетные задачи встают в начало очереди.
     */
    public static void enqueue(Task t, boolean priority) {
        // The pool starts lazily, so nothing runs until the first task arrives.
        ensureWorkers();
        // On an unbounded deque these offers always succeed; among priority tasks the most recent
        // one runs first.
        if (priority) QUEUE.offerFirst(t);
        else QUEUE.offerLast(t);
    }

    /**
     * Synchronized so that simultaneous first enqueues start exactly one pool.
     */
    private static synchronized void ensureWorkers() {
        if (workersStarted) return;
        workersStarted = true;
        for (int i = 0; i < THREADS; i++) {
            Thread thread = new Thread(AsyncNav::workerLoop, "AlviDor-Path-" + i);
            // Daemon threads do not keep the JVM alive at shutdown.
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            thread.start();
        }
        AlviDor.LOGGER.info("[NAV] асинхронный патфайндинг: {} воркеров", THREADS);
    }

    /**
     * The loop exits only when takeFirst is interrupted.
     */
    private static void workerLoop() {
        while (true) {
            Task task;
            try {
                task = QUEUE.takeFirst();
            } catch (InterruptedException e) {
                return;
            }
            // Skipped tasks are still marked done, with a null result, so a poller stops waiting;
            // they count as SKIPPED, not COMPLETED.
            if (task.cancelled || (task.mob != null && task.mob.m_213877_())) {
                task.done = true;
                SKIPPED.incrementAndGet();
                continue;
            }
            // A job that throws is reported through workerError but still marked done.
            if (task.job != null) {
                try {
                    task.job.run();
                } catch (Throwable e) {
                    workerError(e);
                }
                task.done = true;
                COMPLETED.incrementAndGet();
                continue;
            }
            // An exception leaves p null, so the task completes with no path.
            Path p = null;
            try {
                p = compute(task);
            } catch (Throwable e) {
                workerError(e);
            }
            // result is written before done; both are volatile, so a caller that sees done true
            // also sees the result.
            task.result = p;
            task.done = true;
            COMPLETED.incrementAndGet();
        }
    }

    /**
     * The finally block records statistics even when search throws; p then stays null and counts
     * as a failure.
     */
    private static Path compute(Task t) {
        long startNanos = System.nanoTime();
        Path p = null;
        try {
            p = search(t);
            return p;
        } finally {
            long nanos = System.nanoTime() - startNanos;
            WORK_NANOS.addAndGet(nanos);
            WORK_PATHS.incrementAndGet();
            // computeIfAbsent makes one array per label; several workers update the same array, so
            // it is changed under its own lock.
            long[] agg = BY_WHO.computeIfAbsent(t.who, k -> new long[9]);
            synchronized (agg) {
                agg[0]++;
                agg[1] += nanos;
                // A search succeeds only with a non-null path whose m_77403_ is true; partial
                // paths count as failures.
                if (p == null || !p.m_77403_()) {
                    agg[2]++;
                    agg[4] += nanos;
                    // A null or unlisted outcome falls into the "other" bucket, v[8].
                    KPathFinder.Outcome kind = t.outcome;
                    if (kind == KPathFinder.Outcome.NO_GOAL) agg[6]++;
                    else if (kind == KPathFinder.Outcome.BUDGET) agg[7]++;
                    else agg[8]++;
                }
                // Distance is added only for single-target tasks: an offset of (3, 0, 4) gives
                // squared distance 25, and sqrt gives 5 blocks.
                if (t.targets.size() == 1) {
                    BlockPos target = t.targets.iterator().next();
                    agg[5] += (long) Math.sqrt(t.mob.m_20183_().m_123331_(target));
                }
                if (t.usedDeep) agg[3]++;
            }
        }
    }

    /**
     * A first pass uses followRange and visitedMult. If it fails, deepMult is above zero and the
     * task is not cancelled, a second pass uses deepRange and visitedMult × deepMult, for example
     * 1.0 × 4 = 4.
     */
    private static Path search(Task t) {
        // Each pass gets a fresh finder, because lastVisited and lastOutcome are read from the
        // finder after the search.
        KPathFinder finder = finder(t);
        Path p = finder.m_77427_(t.region, t.mob, t.targets, t.followRange,
                t.accuracy, t.visitedMult);
        WORK_NODES.addAndGet(finder.lastVisited);
        // Replaced by the deep pass's outcome if that pass runs.
        t.outcome = finder.lastOutcome;
        if ((p == null || !p.m_77403_()) && t.deepMult > 0f && !t.cancelled) {
            t.usedDeep = true;
            KPathFinder deepFinder = finder(t);
            Path deep = deepFinder.m_77427_(t.region, t.mob, t.targets, t.deepRange,
                    t.accuracy, t.visitedMult * t.deepMult);
            WORK_NODES.addAndGet(deepFinder.lastVisited);
            t.outcome = deepFinder.lastOutcome;
            // The deep path wins if it exists and either the first pass found nothing or the deep
            // path reaches its goal; when both are partial, the first path is kept.
            if (deep != null && (p == null || deep.m_77403_())) return deep;
        }
        return p;
    }

    /**
     * A new evaluator per search, so no evaluator state is shared between worker threads.
     */
    private static KPathFinder finder(Task t) {
        KenshiNodeEvaluator eval = new KenshiNodeEvaluator();
        eval.m_77351_(true);
        eval.m_77355_(true);
        eval.m_77358_(true);
        eval.setProfile(t.profile);
        // Game time captured when the task was built, so the worker does not read the level's
        // clock.
        eval.setNow(t.now);
        return new KPathFinder(eval, t.maxVisitedNodes);
    }

    private static void workerError(Throwable e) {
        // Only the first three errors are logged, to keep log spam down.
        int n = ERRORS.incrementAndGet();
        if (n <= 3) {
            AlviDor.LOGGER.warn("[NAV] ошибка асинхронного поиска ({}/{}):", n, MAX_ERRORS, e);
        }
        // The enabled check makes the disable-and-clear step run once.
        if (n >= MAX_ERRORS && enabled) {
            enabled = false;
            clearAll();
            AlviDor.LOGGER.error("[NAV] слишком много ошибок асинхронного A* — выключаю,"
                    + " возврат к синхронному поиску");
        }
    }

    /**
     * Задача для воркера: область мира, моб и цели поиска пути либо произвольная
     * работа. {@link #result} и {@link #done} передаются между потоками через volatile.
     */
    public static final class Task {
        /**
         * Region the worker searches in, instead of reading the live level.
         */
        final PathNavigationRegion region;
        final Mob mob;
        final Set<BlockPos> targets;
        final float followRange;
        public final int accuracy;
        final float visitedMult;
        final float deepMult;
        /** Радиус глубокого поиска; по умолчанию равен {@code followRange}. */
        public float deepRange;
        final int maxVisitedNodes;
        /** Не null у задач-проб; отражается в метке {@link #who}. */
        public final BlockPos probeOrigin;
        final MoveProfile profile;
        final long now;
        final Runnable job;
        /** Метка источника задачи для разбивки телеметрии. */
        final String who;
        /**
         * Checked before a task starts and before the deep pass, not while a search is running.
         */
        public volatile boolean cancelled;
        /** Был ли запущен глубокий поиск. */
        public volatile boolean usedDeep;
        /** Итог последнего поиска; по нему разбиваются неудачи. */
        volatile KPathFinder.Outcome outcome;
        private volatile Path result;
        private volatile boolean done;

        /**
         * Runs on the caller's thread, which captures the game time and the telemetry label there.
         */
        public Task(PathNavigationRegion region, Mob mob, Set<BlockPos> targets,
                    float followRange, int accuracy, float visitedMult, float deepMult,
                    int maxVisitedNodes, BlockPos probeOrigin,
                    MoveProfile profile) {
            this.region = region;
            this.mob = mob;
            this.targets = targets;
            this.followRange = followRange;
            this.deepRange = followRange;
            this.accuracy = accuracy;
            this.visitedMult = visitedMult;
            this.deepMult = deepMult;
            this.maxVisitedNodes = maxVisitedNodes;
            this.probeOrigin = probeOrigin;
            this.profile = profile;
            this.now = mob.m_9236_().m_46467_();
            this.job = null;
            this.who = AsyncNav.whoOf(mob, probeOrigin != null);
        }

        /** Задача с произвольной работой для пула воркеров; исключения ловит воркер. */
        public Task(Runnable job) {
            // A job task has a null mob, so the worker's removal check is skipped; it never goes
            // through compute, so its "работа" label never reaches BY_WHO.
            this.region = null;
            this.mob = null;
            this.targets = Set.of();
            this.followRange = 0;
            this.accuracy = 0;
            this.visitedMult = 0;
            this.deepMult = 0;
            this.maxVisitedNodes = 0;
            this.probeOrigin = null;
            this.profile = null;
            this.now = -1L;
            this.job = job;
            this.who = "работа";
        }

        public boolean isDone() { return done; }
        public Path result() { return result; }
        /**
         * Set equality, so the same targets in a different order still match.
         */
        public boolean matches(Set<BlockPos> t) { return targets.equals(t); }
        public Set<BlockPos> targets() { return targets; }
    }
}
