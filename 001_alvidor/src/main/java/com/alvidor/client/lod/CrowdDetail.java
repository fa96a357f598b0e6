package com.alvidor.client.lod;

/**
 * Снижение детали ТОЛПЫ по числу ОТРИСОВАННЫХ нами тел в прошлом кадре
 * ({@link LodBudget#renderedLastFrame()}).
 *
 * <p>Плавное сжатие двух пределов — {@link #nearLimit} и {@link #midLimit}, — которые
 * {@link LodBudget} совмещает со своими радиусами, плюс интервал обновления позы
 * {@link #poseIntervalSeconds}.</p>
 */
public final class CrowdDetail {

    /** До стольких тел включительно — ограничения нет. */
    public static final int SOFT = 120;
    /** Здесь ближнее кольцо сжато до предела и дальше не идет. */
    public static final int HARD = 700;

    /** Радиус полной модели ПРИ ЖЕСТКОМ упоре. */
    public static final float NEAR_MIN = 10f;
    /** Радиус в начале сжатия (чуть больше {@link #SOFT} тел). */
    public static final float NEAR_MAX = 48f;

    /** «Без ограничения» = лимит выше любой дистанции; FLT_MAX и в квадрате остаётся конечным. */
    public static final float NO_LIMIT = Float.MAX_VALUE;

    private static final float HONEST = 32f;

    private CrowdDetail() {}

    /**
     * Радиус полной модели. Без толпы — {@link Float#MAX_VALUE}. С толпой — линейно
     * {@link #NEAR_MAX} → {@link #NEAR_MIN} между {@link #SOFT} и {@link #HARD} телами.
     */
    public static float nearLimit(int renderedLastFrame) {
        // Boundaries: exactly 120 bodies means no limit, 121 gives just under 48, and 700 or more
        // gives 10.
        if (renderedLastFrame <= SOFT) return Float.MAX_VALUE;
        if (renderedLastFrame >= HARD) return NEAR_MIN;
        // Worked example: 410 bodies → t = 290 / 580 = 0.5 → 48 + (10 − 48) × 0.5 = 29 blocks.
        float t = (renderedLastFrame - SOFT) / (float) (HARD - SOFT);
        return NEAR_MAX + (NEAR_MIN - NEAR_MAX) * t;
    }

    /** Дальний радиус — вдвое дальше ближнего; без толпы — {@link Float#MAX_VALUE}. */
    public static float midLimit(int renderedLastFrame) {
        float near = nearLimit(renderedLastFrame);
        // The exact comparison holds because nearLimit returns the constant itself. In a crowd,
        // mid runs from 96 down to 20 blocks.
        return near == Float.MAX_VALUE ? Float.MAX_VALUE : near * 2f;
    }

    /**
     * Интервал обновления позы в секундах: {@code 0} = каждый кадр. Ближе 32 блоков —
     * всегда каждый кадр; до 64 блоков — реже только в толпе; дальше — реже всегда,
     * в толпе ещё реже.
     */
    public static float poseIntervalSeconds(double distSq, int renderedLastFrame) {
        boolean crowd = renderedLastFrame > SOFT;
        // Compared as squares (32² = 1024, 64² = 4096), so callers must pass the squared distance.
        if (distSq < 32.0 * 32.0) return 0f;
        if (distSq < 64.0 * 64.0) return crowd ? 0.07f : 0f;
        return crowd ? 0.15f : 0.07f;
    }

}
