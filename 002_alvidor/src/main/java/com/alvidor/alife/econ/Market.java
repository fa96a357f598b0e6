package com.alvidor.alife.econ;

/**
 * Модификаторы цен: товар дешевеет, когда его запас выше цели, и дорожает,
 * когда не хватает. Множитель применяется к базовой цене.
 */
public final class Market {
    /** Эластичность цены для нужных товаров. */
    public static final double NEED_ELASTICITY = 0.6;
    public static final double NEED_MIN = 0.5;
    public static final double NEED_MAX = 2.5;

    /** Эластичность цены для прочих товаров — слабее. */
    public static final double FREE_ELASTICITY = 0.1;
    public static final double FREE_MIN = 0.85;
    public static final double FREE_MAX = 1.2;

    private Market() {
    }

    /**
     * @param stock  сколько товара уже есть
     * @param target сколько хочется держать
     * @param needed товар нужен городу
     * @return множитель цены
     */
    public static double multiplier(int stock, int target, boolean needed) {
        // +1 on both sides keeps an empty stock from dividing by zero, and target is at least 1.
        // Example, needed: target 9, stock 0 gives ratio 10, 10^0.6 ≈ 3.98, clamped to 2.5. Stock
        // 39 gives 0.25^0.6 ≈ 0.435, clamped to 0.5.
        double ratio = (Math.max(1, target) + 1.0) / (Math.max(0, stock) + 1.0);
        double m = Math.pow(ratio, needed ? NEED_ELASTICITY : FREE_ELASTICITY);
        return needed ? clamp(m, NEED_MIN, NEED_MAX) : clamp(m, FREE_MIN, FREE_MAX);
    }

    /** Конечная цена: базовая, умноженная на множитель, но не ниже 1. */
    public static int price(int base, int stock, int target, boolean needed) {
        // A non-positive base gives price 0; otherwise the price is at least 1.
        if (base <= 0) return 0;
        return Math.max(1, (int) Math.round(base * multiplier(stock, target, needed)));
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
