package com.alvidor.mob;

import com.alvidor.mob.overmind.BattleOvermind;
import com.alvidor.mob.overmind.CityOvermind;
import com.alvidor.mob.overmind.GroupOvermind;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Диспетчер: раз в тик строит снимок каждого мира и прогоняет по
 * нему системы. {@code think} больших снимков идёт пачками по
 * {@link #BATCH} в пуле потоков, {@code apply} — в потоке сервера.
 */
public final class MobScheduler {
    private MobScheduler() {
    }

    /** Сущностей на одну задачу пула. */
    private static final int BATCH = 256;

    /** Системы в порядке запуска. */
    private static final List<MobSystem> SYSTEMS = List.of(
            CrowdSystem.INSTANCE,
            PerceptionSystem.INSTANCE,
            BattleOvermind.INSTANCE,
            CityOvermind.INSTANCE,
            GroupOvermind.INSTANCE);

    /** Снимок на каждый серверный мир. */
    private static final Map<ServerLevel, WorldSnapshot> SNAPSHOTS = new IdentityHashMap<>();

    /** Счётчик тиков; по нему считается фаза системы. */
    private static long frame;

    /** Замеры прошлого тика. */
    private static long snapNanos, thinkNanos, applyNanos;
    private static int snapCount;

    public static List<MobSystem> systems() {
        return SYSTEMS;
    }

    /** Последний построенный снимок мира или {@code null}. */
    public static WorldSnapshot snapshot(ServerLevel level) {
        return SNAPSHOTS.get(level);
    }

    public static void tick(MinecraftServer server) {
        // Timings are cleared at the start of every tick, even when no systems run.
        snapNanos = thinkNanos = applyNanos = 0;
        snapCount = 0;
        if (SYSTEMS.isEmpty()) return;
        // A single counter serves all levels, so a system is in the same phase in every level
        // during a tick.
        frame++;
        for (ServerLevel level : server.m_129785_()) {
            long t0 = System.nanoTime();
            // One snapshot per level is reused and rebuilt every tick.
            WorldSnapshot s = SNAPSHOTS.computeIfAbsent(level, l -> new WorldSnapshot());
            s.build(level);
            long t1 = System.nanoTime();
            snapNanos += t1 - t0;
            snapCount += s.n;
            // An empty snapshot skips apply as well, so phase-based rollover such as CrowdSystem's
            // does not happen that tick.
            if (s.n == 0) continue;
            for (MobSystem sys : SYSTEMS) {
                // An everyTicks of 0 or less is treated as 1.
                int every = Math.max(1, sys.everyTicks());
                int phase = (int) (frame % every);
                // prepare runs every tick, whatever the phase.
                sys.prepare(s);
                long a = System.nanoTime();
                if (s.n <= BATCH) {
                    // Маленький снимок считаем прямо в этом потоке.
                    sys.think(s, 0, s.n, phase, every);
                } else {
                    // Rounds up. Example: n 600 makes 3 tasks, covering 0-256, 256-512 and
                    // 512-600.
                    List<ForkJoinTask<?>> tasks = new ArrayList<>((s.n + BATCH - 1) / BATCH);
                    for (int from = 0; from < s.n; from += BATCH) {
                        int f = from;
                        int to = Math.min(s.n, from + BATCH);
                        tasks.add(new RecursiveAction() {
                            @Override
                            protected void compute() {
                                sys.think(s, f, to, phase, every);
                            }
                        });
                    }
                    // All tasks are queued before the first join so the batches run in parallel.
                    // apply starts only after every batch has finished.
                    for (var t : tasks) SystemThreads.pool().execute(t);
                    for (var t : tasks) t.join();
                }
                long b = System.nanoTime();
                sys.apply(level, s, phase, every);
                thinkNanos += b - a;
                applyNanos += System.nanoTime() - b;
            }
        }
    }

    /** {@code {снимок нс, think нс, apply нс, сущностей в снимках}} за прошлый тик. */
    public static long[] lastTick() {
        return new long[]{snapNanos, thinkNanos, applyNanos, snapCount};
    }

    /** Сброс снимков и счётчика тиков. */
    public static void clearAll() {
        // The next tick counts from frame 1, so phases restart at 1 % every.
        SNAPSHOTS.clear();
        frame = 0;
    }
}
