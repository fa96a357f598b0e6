package com.alvidor.worldgen;

/**
 * Тёмные воды по краю карты — граница мира в море, без всяких стен и бортов.
 * <p>
 * Этот класс решает только одно: <b>где кончается наш мир</b>. Граница волнистая, а не ровный
 * квадрат. Урон в тёмных водах наносит {@code DarkWatersDamage}.
 */
public final class DarkWaters {
    private DarkWaters() {}

    /** Полуразмер континента: на этом расстоянии от центра (с учётом волны) начинаются тёмные воды. */
    public static final int HALF = WorldScale.CONTINENT_SIZE / 2;

    /** Амплитуда волны границы. */
    public static final double WOBBLE = 90.0;

    /** Глубина полосы, где глушь нарастает (ближе к границе фог становится полным). */
    public static final int APPROACH = 384;

    /** Смещение границы в точке — сумма низкочастотных синусов. */
    private static double wobble(double x, double z) {
        // The weights 0.55, 0.35 and 0.10 add up to 1.0, so the border shifts by at most ±WOBBLE,
        // which is ±90 blocks.
        return WOBBLE * (0.55 * Math.sin(x / 910.0 + 1.3) + 0.35 * Math.sin(z / 640.0 + 0.4)
                + 0.10 * Math.sin((x + z) / 210.0));
    }

    /** Знаковое расстояние до границы: > 0 — тёмные воды, < 0 — мир. */
    public static double beyond(double x, double z) {
        // Taking the larger of |x| and |z| makes the base border a square, and the wobble bends
        // it. A positive result means the point is past the border.
        return Math.max(Math.abs(x), Math.abs(z)) - (HALF + wobble(x, z));
    }

    /** Попали в тёмные воды? */
    public static boolean inside(double x, double z) {
        return beyond(x, z) > 0.0;
    }

    /** Глушь у кромки: 0 далеко от границы, 1 у самой границы и дальше. */
    public static double fog(double x, double z) {
        double b = beyond(x, z);
        if (b <= -APPROACH) return 0.0;
        // Fog reaches 1 at 64 blocks inside the border (384 / 6). It ramps up from 384 blocks over
        // 320 blocks, so b = -224 gives 160 / 320 = 0.5.
        if (b >= -APPROACH / 6.0) return 1.0;
        return (b + APPROACH) / (APPROACH - APPROACH / 6.0);
    }
}
