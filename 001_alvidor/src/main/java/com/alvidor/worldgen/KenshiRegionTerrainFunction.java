package com.alvidor.worldgen;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * База для density functions <b>региональной формы рельефа</b>: результат =
 * влияние биома × форма региона × {@code amplitude}.
 *
 * <p>Влияние {@code c} ∈ [0;1] — взвешенная доля точек нашего биома по 5 точкам
 * (центр с весом 2 и 4 точки на расстоянии {@code islandScale / 2}). При влиянии
 * меньше 0.01 функция возвращает 0.</p>
 */
public abstract class KenshiRegionTerrainFunction implements DensityFunction.SimpleFunction {

    protected final double amplitude;
    protected final long seedOffset;
    protected final int islandScale;
    protected final int targetOrdinal;

    /**
     * Per-thread кэш последней колонны: {seedOffset, X, Z, биты влияния}.
     * Влияние одинаково для всей колонны по Y.
     */
    private final ThreadLocal<long[]> colCache = ThreadLocal.withInitial(
            () -> new long[] { Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, 0L });

    protected KenshiRegionTerrainFunction(double amplitude, long seedOffset, int islandScale, String biomeName) {
        this.amplitude = amplitude;
        this.seedOffset = seedOffset;
        this.islandScale = islandScale;
        // Same rule as the biome elevation function: an unknown name leaves -1, and m_207386_ then
        // returns 0.
        int ordinal = -1;
        try {
            ordinal = KenshiBiomeType.valueOf(biomeName).ordinal();
        } catch (IllegalArgumentException ignored) { }
        this.targetOrdinal = ordinal;
    }

    /** Форма поверхности региона в колонне {@code (blockX, blockZ)}. */
    protected abstract double computeRegionShape(int blockX, int blockZ);

    @Override
    public double m_207386_(FunctionContext ctx) {
        // unknown category biome → don't interfere (never crash).
        if (targetOrdinal < 0) return 0.0;
        int blockX = ctx.m_207115_();
        int blockZ = ctx.m_207113_();
        double influence = getInfluence(blockX, blockZ);
        // The weights sum to 6, so any matching point gives at least 1/6. This branch is taken
        // only when none of the 5 points match, which skips computeRegionShape.
        if (influence < 0.01) return 0.0;
        double shape = computeRegionShape(blockX, blockZ);
        return influence * shape * amplitude;
    }

    @Override public double m_207402_() { return 0.0; }
    @Override public double m_207401_() { return amplitude; }

    /** Влияние биома с кэшем по колонне. */
    private double getInfluence(int blockX, int blockZ) {
        // The cache is per instance and per thread, because each instance has its own target
        // biome. The initial Long.MIN_VALUE entries can never equal a widened int coordinate, so
        // the first call always computes.
        long[] c = colCache.get();
        if (c[0] == seedOffset && c[1] == blockX && c[2] == blockZ) {
            return Double.longBitsToDouble(c[3]);
        }
        double inf = computeBiomeInfluence(blockX, blockZ);
        c[0] = seedOffset;
        c[1] = blockX;
        c[2] = blockZ;
        // Raw bits let the double share the long array with the key, so the read returns exactly
        // the stored value.
        c[3] = Double.doubleToRawLongBits(inf);
        return inf;
    }

    /**
     * Доля биомов нашего типа по 5 точкам (центр × 2, нормировка по сумме весов).
     */
    private double computeBiomeInfluence(int blockX, int blockZ) {
        // Sample spacing is half an island. Example: islandScale 100 samples the centre and the
        // points ±50 along X and Z.
        int half = Math.max(1, islandScale / 2);
        double total = 0.0;
        double weight = 0.0;
        int[] ox = { 0, 0, 0, half, -half };
        int[] oz = { 0, half, -half, 0, 0 };
        double[] w = { 2.0, 1.0, 1.0, 1.0, 1.0 };
        for (int i = 0; i < 5; ++i) {
            KenshiBiomeType b = KenshiBiomeComputer.biomeAt(seedOffset, islandScale,
                    blockX + ox[i], blockZ + oz[i]);
            // The centre counts twice, so influence takes values in sixths: the centre alone gives
            // 2/6 ≈ 0.33, and all five points give 1.
            total += b.ordinal() == targetOrdinal ? w[i] : 0.0;
            weight += w[i];
        }
        // weight is always 6 here, so the guard never yields 0 on its own.
        return weight > 0.0 ? total / weight : 0.0;
    }
}
