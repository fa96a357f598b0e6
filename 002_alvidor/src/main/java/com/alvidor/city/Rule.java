package com.alvidor.city;

import java.util.ArrayList;
import java.util.List;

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

    // ── Терпимость (старая модель; её разбивку печатает /kenshi war tolerance) ──

    /** The tax rates, in the order the cycle steps. */
    public enum Tax {
        NONE(0.0f), LOW(0.5f), MODERATE(1.0f), HIGH(1.6f);
        public final float mult;
        Tax(float mult) { this.mult = mult; }
    }

    /** Daily tolerance deltas from the rule terms. */
    public static final int T_GARRISON_KEPT = 2;
    public static final int T_GARRISON_EMPTY = -5;
    public static final int T_WAGES_PAID = 2;
    public static final int T_WAGES_UNPAID = -4;
    public static final int T_SAME_RACE = 3;
    public static final int T_ALIEN_RACE = -4;
    public static final int T_TAX_HIGH = -3;
    public static final int T_TAX_NONE = 1;
    public static final int T_RUINED = -3;

    /** A garrison of at least this fraction of the guard cap counts as "kept". */
    public static final float GARRISON_KEPT_FRAC = 0.25f;

    /**
     * Past this many held settlements the whole operation is overstretched.
     * One flat daily -1 per settlement past the first five: the bite scales
     * with the count itself.
     */
    public static final int OVERSTRETCH_FREE = 5;

    /**
     * One term of the tolerance account. {@code reasonKey} is a translation
     * key, so every term must point at a {@code alvidor.city.term.*} entry.
     */
    public record Term(String reasonKey, int delta) {}

    /**
     * The daily overstretch count: {@code held} settlements minus the
     * {@link #OVERSTRETCH_FREE} the hub can comfortably administer. Zero at
     * the threshold and below.
     */
    public static int overstretch(int held) {
        // With 8 held the count is 3, which becomes a daily term of -3.
        return Math.max(0, held - OVERSTRETCH_FREE);
    }

    /**
     * Build the daily settlement-rule terms.
     * At most <b>one</b> race term fires when held: {@code ALIEN_RACE} if
     * {@code alienGarrison}, otherwise {@code SAME_RACE} if
     * {@code sameRaceAsPlayer}.
     */
    public static List<Term> dailyTerms(int garrison, int guardMax, boolean wagesPaid, boolean sameRaceAsPlayer, boolean alienGarrison, Tax tax, boolean ruined, int overstretch) {
        List<Term> t = new ArrayList<>();
        // Overstretch leads the account.
        if (overstretch > 0) t.add(new Term("alvidor.city.term.overstretch", -overstretch));
        // An empty garrison takes -5 here and gets no wage or race term below.
        if (garrison <= 0) {
            t.add(new Term("alvidor.city.term.garrison_empty", T_GARRISON_EMPTY));
        } else if (garrison >= Math.round(Math.max(1, guardMax) * GARRISON_KEPT_FRAC)) {
            t.add(new Term("alvidor.city.term.garrison_kept", T_GARRISON_KEPT));
        }
        if (garrison > 0) {
            t.add(wagesPaid
                    ? new Term("alvidor.city.term.wages_paid", T_WAGES_PAID)
                    : new Term("alvidor.city.term.wages_unpaid", T_WAGES_UNPAID));
        }
        if (garrison > 0) {
            // An alien garrison overrides the same-race bonus even when both flags are true.
            if (alienGarrison) t.add(new Term("alvidor.city.term.alien_race", T_ALIEN_RACE));
            else if (sameRaceAsPlayer) t.add(new Term("alvidor.city.term.same_race", T_SAME_RACE));
        }
        // LOW and MODERATE add no tax term.
        if (tax == Tax.HIGH) t.add(new Term("alvidor.city.term.tax_high", T_TAX_HIGH));
        else if (tax == Tax.NONE) t.add(new Term("alvidor.city.term.tax_none", T_TAX_NONE));
        if (ruined) t.add(new Term("alvidor.city.term.ruined", T_RUINED));
        return t;
    }
}
