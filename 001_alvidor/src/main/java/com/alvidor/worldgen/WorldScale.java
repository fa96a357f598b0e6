package com.alvidor.worldgen;

/**
 * Горизонтальный масштаб мира относительно базового.
 *
 * Один коэффициент для горизонтальных расстояний в блоках.
 */
public final class WorldScale {

    private WorldScale() {}

    /** Во сколько раз мир больше базового. */
    public static final double FACTOR = 1.5;

    /** Базовый масштаб острова/континента в блоках, до растяжения. */
    public static final int BASE_ISLAND_SCALE = 512;

    /** Масштаб острова — база × {@link #FACTOR}. */
    public static final int ISLAND_SCALE = (int) Math.round(BASE_ISLAND_SCALE * FACTOR);

    /** Размер континента — 8192 × {@link #FACTOR}. */
    public static final int CONTINENT_SIZE = (int) Math.round(8192 * FACTOR);

    /** Шаг сетки континентов — 16384 × {@link #FACTOR}. */
    public static final int CONTINENT_GRID = (int) Math.round(16384 * FACTOR);

    /** Растянуть расстояние — под любую горизонтальную константу в блоках. */
    public static double stretchD(double blocks) {
        return blocks * FACTOR;
    }

    public static int stretch(int blocks) {
        // Rounded to the nearest block, with halves going up: stretch(5) = 7.5, which becomes 8.
        return (int) Math.round(blocks * FACTOR);
    }

    public static long stretch(long blocks) {
        return Math.round(blocks * FACTOR);
    }
}
