package com.alvidor.entity.ai.path;

/**
 * Физика движения по тикам для симуляции прыжков: за тик pos += v, затем скорость гасится трением и гравитацией.
 * Направление вперёд = (-sin(yaw), cos(yaw)).
 */
public final class JumpPhysics {

    private JumpPhysics() {}

    public static final double GRAVITY = 0.08;
    public static final double JUMP_VY = 0.42;
    public static final double Y_DRAG = 0.98;
    public static final double AIR_DRAG = 0.91;
    public static final double GROUND_DRAG = 0.546000063419342;
    public static final double SPRINT_BOOST = 0.2;

    // наибольшее ускорение в воздухе за тик
    public static final double AIR_ACCEL = 0.02548;

    /** Ускорение на земле за тик при скорости s. */
    public static double groundAccel(double s) {
        // The arithmetic is done in float on purpose. For s = 0.36: 0.36 * 0.98 * 0.36 ≈ 0.127.
        float f = (float) s, friction = f * 0.98F, slip = f * 1.0F;
        return friction * slip;
    }

    /** Угол поворота в градусах для направления (dx,dz). */
    public static float yawOf(double dx, double dz) {
        // yawOf(1,0) = -90, and fwdX(-90) = 1 with fwdZ = 0, so the forward vector points back
        // along the input.
        return (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
    }

    /** Табличные синус и косинус на 65536 отсчётов. */
    private static final float[] SIN = new float[65536];
    static {
        for (int i = 0; i < SIN.length; i++) SIN[i] = (float) java.lang.Math.sin(i * java.lang.Math.PI * 2.0 / 65536.0);
    }

    /**
     * 10430.378 ≈ 65536 / 2π turns radians into a table index, and the & 65535 mask also wraps
     * negative angles.
     */
    static float sin(float v) { return SIN[(int) (v * 10430.378F) & 65535]; }

    /**
     * Adding 16384, a quarter of the table, shifts sine into cosine.
     */
    static float cos(float v) { return SIN[(int) (v * 10430.378F + 16384.0F) & 65535]; }
    public static double fwdX(float yaw) { return -sin(yaw * 0.017453292F); }
    public static double fwdZ(float yaw) { return cos(yaw * 0.017453292F); }

    /** Куда целиться в полёте: первые hold тиков — в проекцию цели на линию разбега из (sx,sz),
     *  дальше — в саму цель. Возвращает {x, z}. */
    public static double[] aimPoint(double sx, double sz, double fx, double fz, double tx, double tz, int airT, int hold) {
        if (airT > hold) return new double[]{ tx, tz };
        double along = (tx - sx) * fx + (tz - sz) * fz;
        return new double[]{ sx + fx * along, sz + fz * along };
    }

    /** Горизонтальный толчок в воздухе, чтобы к снижению до topY оказаться в (tx,tz); не сильнее AIR_ACCEL. */
    public static double[] airPush(double px, double py, double pz, double vx, double vy, double vz,
                                   double tx, double topY, double tz) {
        int t = ticksToHeight(py, vy, topY);
        double dx = tx - px, dz = tz - pz;
        double wantX, wantZ;
        // When t ≤ 0 (already at topY, or no descent within 60 ticks), the whole remaining
        // distance is asked for at once.
        if (t <= 0) { wantX = dx; wantZ = dz; }
        else {
            double sum = 0, k = 1;
            // Summing the drag series gives the distance per unit velocity over t ticks. For t =
            // 3: 1 + 0.91 + 0.8281 = 2.7381.
            for (int i = 0; i < t; i++) { sum += k; k *= AIR_DRAG; }
            wantX = dx / sum; wantZ = dz / sum;
        }
        double ex = wantX - vx, ez = wantZ - vz;
        double len = java.lang.Math.sqrt(ex * ex + ez * ez);
        if (len < 1e-6) return new double[]{0, 0};
        double a = Math.min(AIR_ACCEL, len);
        return new double[]{ ex / len * a, ez / len * a };
    }

    /** Через сколько тиков тело, падая, опустится до topY: 0 — уже там и не поднимается, -1 — не за 60 тиков. */
    public static int ticksToHeight(double y, double vy, double topY) {
        // A body at or below topY that is not rising returns 0 without stepping.
        if (y > topY || vy > 0) for (int t = 1; t <= 60; t++) {
            y += vy; vy = (vy - GRAVITY) * Y_DRAG;
            if (vy < 0 && y <= topY) return t;
        }
        else return 0;
        return -1;
    }
}
