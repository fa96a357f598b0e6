package com.alvidor.alife.econ;

import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

/**
 * Целевой запас товаров города.
 */
public final class Quota {
    /** Запас еды в днях. */
    public static final int FOOD_DAYS = 14;
    public static final int UNWANTED = 0; // цель для товаров вне списка при заданном спросе

    private Quota() {
    }

    // Фиксированные цели для сырья и материалов.
    private static final Map<String, Integer> FLAT = Map.ofEntries(
            Map.entry(Res.COAL, 128), Map.entry(Res.RAW_IRON, 96),
            Map.entry(Res.RAW_COPPER, 48), Map.entry(Res.RAW_GOLD, 32),
            Map.entry(Res.IRON, 96), Map.entry(Res.COPPER, 48),
            Map.entry(Res.GOLD, 32), Map.entry(Res.COBBLE, 256),
            Map.entry(Res.GRAVEL, 64), Map.entry(Res.ANDESITE, 64),
            Map.entry(Res.HEMP, 64), Map.entry(Res.ANIMAL_SKIN, 48),
            Map.entry(Res.PLANKS, 32), Map.entry(Res.LEATHER, 48),
            Map.entry(Res.FABRIC, 64), Map.entry(Res.IRON_PLATES, 96),
            Map.entry(Res.STEEL_BARS, 64), Map.entry(Res.CHAINMAIL, 24),
            Map.entry(Res.PLATING, 32), Map.entry(Res.FLOUR, 24));

    /** Товары с фиксированной целью. */
    public static Set<String> staples() {
        // Keys of an immutable map; the set cannot be modified.
        return FLAT.keySet();
    }

    /**
     * Цель запаса товара без учёта спроса.
     *
     * @param residents население: от него цель по еде и зерну
     * @param guards    число стражи
     */
    public static int target(String item, int residents, int guards) {
        // With empty demand, items in no list get a target of 128.
        return target(item, residents, guards, Map.of());
    }

    /**
     * Цель запаса с учётом спроса {@code demand}: при непустом спросе товары
     * вне списков не нужны.
     */
    public static int target(String item, int residents, int guards, Map<String, Integer> demand) {
        // Еда: запас на FOOD_DAYS дней, но не меньше 32.
        for (String f : Res.FOODS) {
            // Example: 10 residents give 10 × 0.5 × 14 = 70; 4 residents give 28, raised to 32.
            if (f.equals(item)) return Math.max(32, (int) Math.ceil(residents * Production.FOOD_PER_RESIDENT * FOOD_DAYS));
        }
        if (Res.WHEAT.equals(item)) return Math.max(48, residents * 3);
        if (Res.SEEDS.equals(item)) return 64;
        // Food, wheat and seeds come first and ignore demand. Demand then overrides the flat
        // table. With non-empty demand an unlisted item gets UNWANTED, so a recipe whose outputs
        // are all such items is never wanted.
        Integer d = demand.get(item);
        if (d != null) return d;
        return FLAT.getOrDefault(item, demand.isEmpty() ? 128 : UNWANTED);
    }

    /**
     * Нужен ли товар городу: еда всегда; уголь и руда — пока есть печи;
     * пшеница и железные слитки — пока есть верстаки.
     */
    public static boolean needed(String item, int furnaces, int benches) {
        if (Res.isFood(item)) return true;
        if (furnaces > 0 && (Res.COAL.equals(item) || Res.RAW_IRON.equals(item)
                || Res.RAW_COPPER.equals(item) || Res.RAW_GOLD.equals(item))) return true;
        return benches > 0 && (Res.WHEAT.equals(item) || Res.IRON.equals(item));
    }

    /** Нужен ли рецепт: хотя бы один выход ниже цели. */
    public static boolean wanted(Recipe r, ToIntFunction<String> have, int residents, int guards) {
        return wanted(r, have, item -> target(item, residents, guards));
    }

    /**
     * Нужен ли рецепт при заданных целях: хотя бы один его выход ниже цели.
     */
    public static boolean wanted(Recipe r, ToIntFunction<String> have, ToIntFunction<String> target) {
        for (String out : r.outputs.keySet()) {
            // A recipe with no outputs is never wanted.
            if (have.applyAsInt(out) < target.applyAsInt(out)) return true;
        }
        return false;
    }

    /** Дефицит товара от 0 (цель достигнута) до 1 (пусто). */
    public static double deficit(String item, ToIntFunction<String> have,
                                 ToIntFunction<String> target) {
        int t = target.applyAsInt(item);
        // A non-positive target gives 0, and stock above target also gives 0.
        return t <= 0 ? 0 : Math.max(0, 1.0 - (double) have.applyAsInt(item) / t);
    }
}
