package com.alvidor.city;

import java.util.ArrayList;
import java.util.List;

/**
 * The single source of truth for the city-state rules.
 *
 * <p>Every number lives <em>only here</em> so it can be re-tuned in one place.
 * Everything below is a pure function with no Minecraft dependency.
 */
public final class Rule {

    private Rule() {}

    // ── Starting values (re-tune to taste) ───────────────────────────────

    /** The tax rates, in the order the cycle steps. */
    public enum Tax {
        NONE(0.0f), LOW(0.5f), MODERATE(1.0f), HIGH(1.6f);
        public final float mult;
        Tax(float mult) { this.mult = mult; }
        /**
         * Wraps from HIGH back to NONE, so the cycle follows declaration order; reordering the
         * constants changes the cycle.
         */
        public Tax next() { return values()[(ordinal() + 1) % values().length]; }
        /** Translation key for this rate's label. */
        public String key() { return "alvidor.gui.city.tax." + name().toLowerCase(java.util.Locale.ROOT); }
    }

    /** Per operating shop, per rule day, at {@link Tax#MODERATE}. */
    public static final int PER_SHOP = 36;

    /** Per recruit, per rule day. */
    public static final int WAGE_PER_SOLDIER = 1;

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

    /** Tolerance strictly below this is unrest. */
    public static final int UNREST_AT = 30;

    // ── Economy ──────────────────────────────────────────────────────────

    /** The soft variable revenue: each operating shop's daily pull, scaled by the rate. */
    public static int taxIncome(int workingShops, Tax rate) {
        // A zero or negative shop count yields no income rather than a negative one.
        if (workingShops <= 0 || rate == Tax.NONE) return 0;
        // Rounded to the nearest whole unit: 3 shops at LOW give 3*36*0.5 = 54, and at HIGH
        // 3*36*1.6 = 172.8 gives 173.
        return Math.round(workingShops * PER_SHOP * rate.mult);
    }

    /** Налоговый сбор с числа работающих магазинов; отрицательное считается нулём. */
    public static int taxIncome(int workingShops) {
        // Example: 3 shops bring 108 a day.
        return Math.max(0, workingShops) * PER_SHOP;
    }

    /** Daily wage bill for a garrison. */
    public static int wages(int garrison) {
        // A negative garrison costs nothing instead of producing a negative bill.
        return Math.max(0, garrison) * WAGE_PER_SOLDIER;
    }

    // ── Loyalty ──────────────────────────────────────────────────────────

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
     * @param sameRaceAsPlayer ignored when the garrison is empty
     *                         (an empty garrison has no race to be proud of)
     */
    public static List<Term> dailyTerms(int garrison, int guardMax, boolean wagesPaid, boolean sameRaceAsPlayer, boolean alienGarrison, Tax tax, boolean ruined) {
        return dailyTerms(garrison, guardMax, wagesPaid, sameRaceAsPlayer, alienGarrison, tax, ruined, 0);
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

    /** Net daily tolerance change — the sum of the terms. */
    public static int dailyDelta(List<Term> terms) {
        int d = 0;
        for (Term term : terms) d += term.delta();
        return d;
    }

    /** Clamp a tolerance to its [0,100] range. */
    public static int clampTolerance(int tolerance) {
        // Both bounds are inclusive.
        return Math.max(0, Math.min(100, tolerance));
    }

    /**
     * Deserters for one day under unrest: roughly one recruit in ten slips
     * away, and always at least one while the garrison stands. Zero outside
     * unrest.
     */
    public static int desertersFor(int garrison, int tolerance) {
        if (!unrest(tolerance) || garrison <= 0) return 0;
        // Integer division floors, so 25 recruits lose 2 and 9 recruits still lose 1.
        return Math.max(1, garrison / 10);
    }

    /** Is this settlement in unrest (tolerance below {@link #UNREST_AT})? */
    public static boolean unrest(int tolerance) {
        // A tolerance of exactly 30 is not unrest.
        return tolerance < UNREST_AT;
    }
}
