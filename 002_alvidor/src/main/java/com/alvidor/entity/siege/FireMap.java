package com.alvidor.entity.siege;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * Per-city, per-sector heat from observed engine damage. Each hit adds weight to
 * the sector it came from, and heat decays with a fixed half-life.
 */
public final class FireMap {

    /** Engine-damage half-life in ticks (heat decays to half in this many). */
    private static final double HALF_LIFE = 1800.0; // 90s

    private FireMap() {}

    /** City key -> [engine-damage heat per sector] with last-update times. */
    private record Heat(double[] v, long[] at) {}

    /**
     * One Heat per city key. The map itself is safe for concurrent access.
     */
    private static final Map<String, Heat> CITIES = new ConcurrentHashMap<>();

    public static void hit(String key, BlockPos center, BlockPos from, long now, double weight) {
        // Each city has 12 sectors, so sectorOf must return 0..11 or the array access throws.
        Heat h = CITIES.computeIfAbsent(key, k -> new Heat(new double[12], new long[12]));
        int s = DefenseDirector.sectorOf(center, from.m_123341_(), from.m_123343_());
        // Decay is applied before adding. Example: 10 at tick 0, then 4 at tick 1800, gives 5 + 4
        // = 9.
        h.v[s] = decayed(h, s, now) + weight;
        h.at[s] = now;
    }

    /** Live decayed heat of one sector. */
    public static double heat(String key, int sector, long now) {
        Heat h = CITIES.get(key);
        return h == null ? 0.0 : decayed(h, sector, now);
    }

    private static double decayed(Heat h, int s, long now) {
        // A time earlier than the last update counts as no elapsed time, so heat never grows on
        // its own.
        long dt = Math.max(0L, now - h.at[s]);
        return h.v[s] * Math.pow(0.5, dt / HALF_LIFE);
    }

    /** Hottest sector above {@code min} heat, or -1. */
    public static int hottest(String key, long now, double min) {
        Heat h = CITIES.get(key);
        if (h == null) return -1;
        int best = -1;
        double bv = min;
        for (int s = 0; s < h.v.length; s++) {
            double v = decayed(h, s, now);
            // Strictly greater, so a tie keeps the lower sector. If every sector is at or below
            // min, the result is -1.
            if (v > bv) {
                bv = v;
                best = s;
            }
        }
        return best;
    }

    /** Forget all heat. */
    public static void clearAll() {
        CITIES.clear();
    }
}
