package com.alvidor.worldgen;

/**
 * Остров Кирьюрю — купол посреди открытого океана рядом с Великой пустыней.
 *
 * Сначала спиралью ищется ближайшая к началу координат клетка Великой пустыни,
 * затем от неё наружу — ближайшая точка открытого океана. Центр кэшируется по
 * seedOffset и масштабу острова, так что все вызовы получают один и тот же.
 */
public final class KirigiriIsle {

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private KirigiriIsle() {}

    /** Радиус купола острова, блоков. */
    public static final int RADIUS = 40;
    /** Радиус зоны острова, в которой {@link #inBiome} истинно, блоков. */
    public static final int BIOME_RADIUS = 64;

    /** Шаг спирального поиска, блоков. */
    private static final int STEP = 96;
    /** Предельный радиус поиска Великой пустыни, блоков. */
    private static final int DESERT_SCAN = 24000;
    /** Предельный радиус поиска открытого океана от найденной пустыни, блоков. */
    private static final int OCEAN_SCAN = 6000;
    /** Отступ проверочных точек вокруг кандидата в открытый океан, блоков. */
    private static final int CLEARANCE = 160;

    /**
     * Расстояние от точки до центра острова, или {@link Double#MAX_VALUE},
     * если на этом сиде острова нет.
     */
    public static double distance(long seedOffset, int islandScale, int x, int z) {
        int[] c = center(seedOffset, islandScale);
        if (c == null) return Double.MAX_VALUE;
        double dx = x - c[0];
        double dz = z - c[1];
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Лежит ли точка в пределах {@link #BIOME_RADIUS} от центра острова. */
    public static boolean inBiome(long seedOffset, int islandScale, int x, int z) {
        // With no island, distance returns Double.MAX_VALUE, which is always above BIOME_RADIUS,
        // so this is false everywhere.
        return distance(seedOffset, islandScale, x, z) <= BIOME_RADIUS;
    }

    /** A key and the center found for it, published together in one write. */
    private record Cached(long key, int[] center) {}
    private static volatile Cached cached;

    /** Центр острова на этом сиде, или {@code null}, если подходящее место не найдено. */
    public static int[] center(long seedOffset, int islandScale) {
        // The key changes with either the seed offset or the island scale, and a new key forces a
        // fresh search.
        long key = seedOffset * 31L + islandScale;
        // A null result is cached as well, so a seed with no island is not scanned again on every
        // call.
        Cached c = cached;
        if (c != null && c.key() == key) return c.center();
        int[] found = search(seedOffset, islandScale);
        // Key and center are one object, so a thread that sees the new key reads the center
        // found for that key.
        cached = new Cached(key, found);
        return found;
    }

    private static int[] search(long seedOffset, int islandScale) {
        int[] desert = null;
        scan:
        for (int r = 0; r <= DESERT_SCAN; r += STEP)
            for (int dx = -r; dx <= r; dx += STEP)
                for (int dz = -r; dz <= r; dz += STEP) {
                    // Only points on the square ring of radius r are checked, so rings are tried
                    // in growing distance. At r = 96 that is the 8 outer points of a 3×3 grid. At
                    // r = 0 it is the origin only.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue; // только кольцо
                    if (KenshiBiomeComputer.baseBiomeAt(seedOffset, islandScale, dx, dz)
                            == KenshiBiomeType.GREAT_DESERT) {
                        desert = new int[]{dx, dz};
                        // The labelled break leaves all three loops at the first desert cell
                        // found.
                        break scan;
                    }
                }
        if (desert == null) return null;

        // Наружу от найденной пустыни — к ближайшей точке открытого океана.
        for (int r = STEP; r <= OCEAN_SCAN; r += STEP)
            for (int dx = -r; dx <= r; dx += STEP)
                for (int dz = -r; dz <= r; dz += STEP) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = desert[0] + dx, z = desert[1] + dz;
                    // The first hit on the nearest ring wins. Within a ring the order is by dx,
                    // then dz, not by exact distance.
                    if (openOcean(seedOffset, islandScale, x, z)) return new int[]{x, z};
                }
        return null;
    }

    /** Все девять точек сетки с шагом {@code CLEARANCE} вокруг (x, z) — океан. */
    private static boolean openOcean(long seedOffset, int islandScale, int x, int z) {
        // Checks a 3×3 grid at offsets -160, 0 and +160, so the centre and corners of a 320-block
        // square must all be ocean.
        for (int dx = -CLEARANCE; dx <= CLEARANCE; dx += CLEARANCE)
            for (int dz = -CLEARANCE; dz <= CLEARANCE; dz += CLEARANCE)
                if (KenshiBiomeComputer.baseBiomeAt(seedOffset, islandScale, x + dx, z + dz)
                        != KenshiBiomeType.OCEAN)
                    return false;
        return true;
    }

    /**
     * Купол: 1 в центре, 0 на {@code RADIUS}. Косинусный колокол — пологие бока.
     */
    public static double dome(double dist) {
        // Values are 0 at and beyond RADIUS. Example: dist 20 gives t = 0.5 and a height of 0.5.
        if (dist >= RADIUS) return 0.0;
        double t = dist / RADIUS;
        return 0.5 * (1.0 + Math.cos(Math.PI * t));
    }
}
