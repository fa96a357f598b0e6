package com.alvidor.city;

/**
 * A LEVY — soldiers pulled out of one of your cities' garrisons. Stateless and pure: how
 * many a city can spare above its keep line, and why a levy order may be refused.
 */
public final class Levy {

    /** Fraction of a city's full garrison kept at home — the floor a levy cannot drain past. */
    public static final double KEEP_FRAC = 0.4;
    public static final double RANGE = 3000.0;

    private Levy() {}

    /** Troops a city must keep — {@link #KEEP_FRAC} of its full garrison, rounded, never negative. */
    public static int keep(int guardMax) { return (int) Math.round(Math.max(0, guardMax) * KEEP_FRAC); }

    /** Troops actually spared: what's standing above the keep line. 0 once at or below it. */
    public static int available(int guard, int guardMax) { return Math.max(0, guard - keep(guardMax)); }

    /** Why a levy is refused — {@link #OK} means the order is valid. */
    public enum Refusal { OK, NOT_YOURS, NO_TROOPS, TOO_MANY, ALREADY_OUT, SAME_CITY, TARGET_CONTESTED }

    /**
     * May a levy of {@code requested} soldiers go from a city?
     *
     * <ul>
     * <li>{@code yours} — you hold the source city</li>
     * <li>{@code guard}, {@code guardMax} — source garrison now / full ({@link #keep} is taken from max)</li>
     * <li>{@code requested} — soldiers requested</li>
     * <li>{@code alreadyOut} — a levy from this source is already out</li>
     * <li>{@code sameCity} — source == destination</li>
     * <li>{@code targetContested} — the destination is contested</li>
     * </ul>
     */
    public static Refusal check(boolean yours, int guard, int guardMax, int requested, boolean alreadyOut,
                                boolean sameCity, boolean targetContested) {
        // Checks run in this order and only the first failing reason is returned, so ownership and
        // target problems come before troop counts.
        if (!yours) return Refusal.NOT_YOURS;
        if (sameCity) return Refusal.SAME_CITY;
        if (alreadyOut) return Refusal.ALREADY_OUT;
        if (targetContested) return Refusal.TARGET_CONTESTED;
        // keep rounds 0.4 of guardMax. A max of 10 keeps 4, so a guard of 10 can spare 6. A max of
        // 3 keeps 1 (1.2 rounded).
        int can = available(guard, guardMax);
        if (can <= 0) return Refusal.NO_TROOPS;
        // A request of zero or less is refused as TOO_MANY.
        if (requested <= 0 || requested > can) return Refusal.TOO_MANY;
        return Refusal.OK;
    }

    /** Clamp a requested count to 1..what the source can spare; 0 when it can spare none. */
    public static int clamp(int requested, int guard, int guardMax) {
        int can = available(guard, guardMax);
        if (can <= 0) return 0;
        // A request out of range is pulled in, not refused. Zero or negative becomes 1, and more
        // than can becomes can.
        return Math.max(1, Math.min(can, requested));
    }
}
