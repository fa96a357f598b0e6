package com.alvidor.mob;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerLevel;

/**
 * Теснота толпы: сколько мобов зажаты соседями и насколько
 * тесно худшему за интервал.
 */
public final class CrowdSystem implements MobSystem {
    private CrowdSystem() {}

    public static final CrowdSystem INSTANCE = new CrowdSystem();

    /** Радиус соседства по XZ, блоки. */
    private static final double NEAR = 1.0;

    /** С этого числа соседей моб считается зажатым. */
    public static final int CRUSH = 3;

    /**
     * Atomics are used because think runs batches concurrently in pool threads.
     */
    private final AtomicInteger crushed = new AtomicInteger();
    private final AtomicInteger worst = new AtomicInteger();

    /** Сводка прошлого интервала. */
    private volatile int lastCrushed;
    private volatile int lastWorst;

    @Override
    public String name() {
        return "теснота толпы";
    }

    @Override
    public int everyTicks() {
        return 10;
    }

    @Override
    public void prepare(WorldSnapshot s) {}

    /** Соседи моба {@code i}: ближе {@link #NEAR} по XZ и ближе 2 блоков по высоте. */
    public static int count(WorldSnapshot s, int i) {
        double px = s.x[i];
        double py = s.y[i];
        double pz = s.z[i];
        double nearSq = NEAR * NEAR;
        int c = 0;
        for (int cx = WorldSnapshot.cell(px - NEAR); cx <= WorldSnapshot.cell(px + NEAR); cx++) {
            for (int cz = WorldSnapshot.cell(pz - NEAR); cz <= WorldSnapshot.cell(pz + NEAR); cz++) {
                for (int j = s.first(cx, cz); j >= 0; j = s.next(j)) {
                    if (j == i) continue;
                    double dx = s.x[j] - px;
                    double dz = s.z[j] - pz;
                    // The comparison is strict, so a neighbour exactly NEAR away on XZ, or exactly
                    // 2 blocks away vertically, is not counted.
                    if (dx * dx + dz * dz < nearSq && Math.abs(s.y[j] - py) < 2.0) c++;
                }
            }
        }
        return c;
    }

    @Override
    public void think(WorldSnapshot s, int from, int to, int phase, int every) {
        int crush = 0;
        int max = 0;
        for (int i = from; i < to; i++) {
            // Each mob is counted in only one phase of the interval, where i % every == phase.
            // Only entries passing s.is(i, (byte) 1) are counted.
            if (i % every != phase || !s.is(i, (byte) 1)) continue;
            int c = count(s, i);
            if (c >= CRUSH) crush++;
            if (c > max) max = c;
        }
        crushed.addAndGet(crush);
        // worst keeps the largest value across all batches and phases.
        worst.accumulateAndGet(max, Math::max);
    }

    /** На последней фазе интервала счётчики переносятся в сводку и обнуляются. */
    @Override
    public void apply(ServerLevel level, WorldSnapshot s, int phase, int every) {
        // Phases run from 0 to every - 1, so with every = 10 the counters cover all 10 phases
        // before phase 9 moves them into the summary.
        if (phase == every - 1) {
            lastCrushed = crushed.getAndSet(0);
            lastWorst = worst.getAndSet(0);
        }
    }

    /** {@code {зажатых, худшая теснота}} за прошлый интервал. */
    public int[] summary() {
        return new int[] {lastCrushed, lastWorst};
    }
}
