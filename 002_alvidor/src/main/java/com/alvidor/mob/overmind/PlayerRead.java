package com.alvidor.mob.overmind;

public final class PlayerRead {
    public double aggression; // 0..1: сглаженная доля времени с ударами
    public double flee;       // 0..1: сглаженная доля времени в бегстве без ударов
    /** Секунды, пока игрок недостижим; растёт, пока нет пути, и убывает, когда путь есть. */
    private double unreachableSec;
    /** Секунды, пока игрок стоит на месте и бьёт издалека. */
    private double campSec;
    public double burst;   // 0..1: насколько резко недавно упала боеспособность
    public double stalemateSec; // сколько уже никто никого не бьёт
    public int kills;
    public long touchedAt;

    private double circling;
    private double x, z;
    private double nearest = Double.MAX_VALUE;
    private double condition = 1.0;
    private double anchorX, anchorZ;
    private double path;
    private double windowSec;
    private boolean has;

    public double abuse() {
        // The larger of the two timers scales to 0..1. For example, 4 s unreachable gives 0.5, and
        // 8 s or more gives 1.
        return Math.min(1.0, Math.max(unreachableSec, campSec) / ABUSE_FULL);
    }

    /**
     * Доля убийств игрока среди убийств и бойцов.
     */
    public double cost(int fighters) {
        // The kills == 0 guard also avoids 0/0 when there are no fighters. For example, 2 kills
        // with 6 fighters gives 0.25.
        return kills == 0 ? 0 : (double) kills / (kills + fighters);
    }

    /**
     * Игрок не виден: время без боя растёт.
     */
    public void unseen(double dt) {
        stalemateSec += dt;
    }

    /** @param cond текущая боеспособность игрока */
    public void observe(double dt, double px, double pz, double nearestDist, boolean hit,
                        boolean wasHit, double cond, boolean reachable) {
        double speed = 0;
        if (has) {
            double dx = px - x, dz = pz - z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // dt is clamped so a zero step cannot divide by zero.
            speed = d / Math.max(dt, 0.001);
            path += d;
        } else {
            anchorX = px;
            anchorZ = pz;
            has = true;
        }

        // Кружение: за окно прошёл длинный путь, но почти не сдвинулся и не бил.
        windowSec += dt;
        // The window closes every CIRCLE_WINDOW seconds. Circling is then 1 only if at least 14
        // blocks were walked, the player ended under 5 from the anchor, and there was no hit on
        // this tick.
        if (windowSec >= CIRCLE_WINDOW) {
            double nx = px - anchorX, nz = pz - anchorZ;
            boolean gotNowhere = nx * nx + nz * nz < CIRCLE_NET * CIRCLE_NET;
            circling = (path >= CIRCLE_PATH && gotNowhere && !hit) ? 1 : 0;
            anchorX = px;
            anchorZ = pz;
            path = 0;
            windowSec = 0;
        }

        aggression = ema(aggression, hit ? 1 : 0, dt, AGGRESSION_TAU);

        // Бегство: быстро и с ростом расстояния до ближайшего.
        boolean running = speed > 4 && nearestDist > nearest;
        flee = ema(flee, running && !hit ? 1 : 0, dt, FLEE_TAU);

        unreachableSec = reachable ? Math.max(0, unreachableSec - dt) : unreachableSec + dt;
        campSec = speed < 0.6 && hit && nearestDist >= 3 ? campSec + dt : Math.max(0, campSec - dt);

        // Падение боеспособности в долях BURST_FULL добавляется к затухающему значению.
        double drop = Math.max(0, condition - cond) / BURST_FULL;
        // For example, a fall in condition from 1.0 to 0.8 adds 0.5 on top of the decayed value.
        burst = Math.min(1, ema(burst, 0, dt, BURST_TAU) + drop);
        condition = cond;

        // Closing in by more than half a block counts as progress and resets the stalemate.
        if (hit || wasHit || nearestDist < nearest - 0.5) stalemateSec = 0;
        else stalemateSec += dt;
        nearest = nearestDist;
        x = px;
        z = pz;
    }

    private static double ema(double v, double to, double dt, double tau) {
        // This is exponential smoothing toward the target. With dt = 1 and tau = 6, about 15% of
        // the gap closes per call.
        return v + (to - v) * (1 - Math.exp(-dt / tau));
    }

    private static final double AGGRESSION_TAU = 6;
    private static final double FLEE_TAU = 3;
    private static final double CIRCLE_WINDOW = 10;
    private static final double CIRCLE_PATH = 14;
    private static final double CIRCLE_NET = 5;
    private static final double ABUSE_FULL = 8;
    private static final double BURST_TAU = 8;
    private static final double BURST_FULL = 0.4;
}
