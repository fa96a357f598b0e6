package com.alvidor.city;

/**
 * Городская экономика: налоги с работающих лавок и жалованье гарнизону.
 */
public final class Rule {
    private Rule() {}

    /** Налог с каждого работающего магазина в день. */
    public static final int PER_SHOP = 36;
    /** Жалованье одного солдата в день. */
    public static final int WAGE_PER_SOLDIER = 1;

    /** Налоговый сбор с числа работающих магазинов; отрицательное считается нулём. */
    public static int taxIncome(int workingShops) {
        // Example: 3 shops bring 108 a day.
        return Math.max(0, workingShops) * PER_SHOP;
    }

    /** Жалованье гарнизона за день; отрицательное считается нулём. */
    public static int wages(int garrison) {
        // At 1 per soldier the wage bill equals the garrison size.
        return Math.max(0, garrison) * WAGE_PER_SOLDIER;
    }
}
