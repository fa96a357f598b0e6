package com.alvidor.mob;

import com.alvidor.entity.KenshiMobBase;

import java.util.Arrays;

import net.minecraft.server.level.ServerLevel;

/**
 * Восприятие мира. Рабочие потоки считают по снимку союзников, врагов и
 * ближайшего своего; в {@link #apply} результат переносится в
 * {@link Perception} моба. Один проход по окрестности на моба.
 */
public final class PerceptionSystem implements MobSystem {

    public static final PerceptionSystem INSTANCE = new PerceptionSystem();

    /** Радиус подсчёта союзников и врагов. */
    public static final double SURROUND_R = 16.0;

    /** Радиус поиска ближайшего своего. */
    public static final double MATE_R = 30.0;

    // буферы по индексу снимка: каждый i пишет ровно один поток
    private int[] allies = new int[256];
    private int[] enemies = new int[256];
    private double[] mateSq = new double[256];

    private PerceptionSystem() {}

    @Override public String name() { return "восприятие"; }
    @Override public int everyTicks() { return 10; }

    @Override
    public void prepare(WorldSnapshot snap) {
        // буферы под размер снимка
        if (allies.length < snap.n) {
            // The capacity doubles past n: n = 300 gives 256 << 1 = 512. Only allies is tested, so
            // all three arrays must always grow together.
            int cap = Integer.highestOneBit(snap.n) << 1;
            allies = Arrays.copyOf(allies, cap);
            enemies = Arrays.copyOf(enemies, cap);
            mateSq = Arrays.copyOf(mateSq, cap);
        }
    }

    @Override
    public void think(WorldSnapshot snap, int from, int to, int phase, int every) {
        // Рабочий поток: ТОЛЬКО снимок, ТОЛЬКО буфер собственного слота.
        double r = MATE_R, rSq = r * r;
        double surSq = SURROUND_R * SURROUND_R;

        for (int i = from; i < to; i++) {
            if (i % every != phase || !snap.is(i, WorldSnapshot.F_OURS)) continue;

            double px = snap.x[i], py = snap.y[i], pz = snap.z[i];
            int myTeam = snap.team[i];
            int a = 0, e = 0;
            double mate = Double.MAX_VALUE;

            for (int cx = WorldSnapshot.cell(px - r); cx <= WorldSnapshot.cell(px + r); cx++)
            for (int cz = WorldSnapshot.cell(pz - r); cz <= WorldSnapshot.cell(pz + r); cz++) {
                for (int j = snap.first(cx, cz); j >= 0; j = snap.next(j)) {
                    // Only our mobs count, so players and other living entities are never allies
                    // or enemies here.
                    if (j == i || !snap.is(j, WorldSnapshot.F_OURS)) continue;

                    double dx = snap.x[j] - px, dy = snap.y[j] - py, dz = snap.z[j] - pz;
                    // This is full 3D distance, unlike the XZ-only search in Near.
                    double d = dx * dx + dy * dy + dz * dz;
                    if (d > rSq) continue;

                    // This runs before the KO and 16-block cuts, so a knocked-out mate up to 30
                    // blocks away still sets mateSq. Shocked mobs (F_DOWN without F_KO) are still
                    // counted.
                    if (d < mate && snap.groupMate(i, j)) mate = d;   // ближайший свой
                    // в подсчёт окружения — только ближние и не в нокауте
                    if (d > surSq || snap.is(j, WorldSnapshot.F_KO)) continue;

                    // с командой — по команде, без неё — по стороне
                    boolean ally = myTeam != 0 ? snap.team[j] == myTeam : snap.sameSide(i, j);
                    // ally compares teams when myTeam is non-zero, and otherwise uses patrol group
                    // or side key.
                    if (ally) a++; else e++;
                }
            }
            // These are written for every processed i, even when the counts are zero. mate stays
            // MAX_VALUE when no mate is within 30.
            allies[i] = a;
            enemies[i] = e;
            mateSq[i] = mate;
        }
    }

    @Override
    public void apply(ServerLevel level, WorldSnapshot snap, int phase, int every) {
        long now = level.m_46467_();
        // This steps through the same phase indices that think kept. Non-ours slots are skipped,
        // matching the F_OURS filter there.
        for (int i = phase; i < snap.n; i += every) {
            if (!(snap.ref[i] instanceof KenshiMobBase m)) continue;
            Perception p = m.perception;
            p.allies = allies[i];
            p.enemies = enemies[i];
            p.nearestMateSq = mateSq[i];
            p.surroundAt = now;
        }
    }
}
