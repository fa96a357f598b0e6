package com.alvidor.client;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * Клиентское состояние кровавого шлейфа: кто сколько окровавлен и свежесть.
 * Пятно копится от выплесков, медленно сохнет (тускнеет) по мировому tick.
 */
public final class BloodStainState {
    private BloodStainState() {}

    /**
     * Each entity keeps one stain. The level rises by 0.16 per splash, dries out linearly from the
     * last splash, and the colour is always that of the latest splash.
     */
    private static final class Stain {
        float level;      // 0..1, накопленная тяжесть свежих пятен
        int color;        // доминирующий цвет (RGB)
        long lastTick;    // gameTime последнего выплеска
    }

    private static final Int2ObjectMap<Stain> STAINS = new Int2ObjectOpenHashMap<>();

    /** Сущность капнула кровью: добавляем тяжесть, подхватываем цвет. */
    public static void splash(int entityId, int rgb, long gameTime) {
        Stain s = STAINS.get(entityId);
        if (s == null) { s = new Stain(); STAINS.put(entityId, s); }
        // Drying is applied before the new drop is added, so a splash adds to what is left. For
        // example, 0.8 left for 1500 ticks becomes 0.4, plus 0.16 gives 0.56. The level is capped
        // at 1.
        s.level = Math.min(MAX_LEVEL, decayed(s, gameTime) + PER_DROP);
        s.color = rgb;
        s.lastTick = gameTime;
    }

    /** Текущая свежесть пятна (0 если высохло совсем — тогда запись удаляется). */
    public static float levelOf(int entityId, long gameTime) {
        Stain s = STAINS.get(entityId);
        if (s == null) return 0f;
        float v = decayed(s, gameTime);
        // At 0.01 or less the stain counts as dry. Only this read removes entries; splash never
        // does.
        if (v <= 0.01f) { STAINS.remove(entityId); return 0f; }
        return v;
    }

    /** Цвет пятна (или тёмно-красный по умолчанию). */
    public static int colorOf(int entityId) {
        Stain s = STAINS.get(entityId);
        return s == null ? 0x7B0505 : s.color;
    }

    /** Линейное высыхание: полностью «высыхает» за ~2.5 мин (3000 тиков). */
    private static final int DRY_TICKS = 3000;
    private static final float PER_DROP = 0.16f;
    private static final float MAX_LEVEL = 1.0f;

    private static float decayed(Stain s, long gameTime) {
        long age = gameTime - s.lastTick;
        // A zero or negative age, from the same tick or game time running backwards, keeps the
        // stored level.
        if (age <= 0) return s.level;
        if (age >= DRY_TICKS) return 0f;
        return s.level * (1f - (float) age / DRY_TICKS);
    }

    public static void reset() { STAINS.clear(); }
}
