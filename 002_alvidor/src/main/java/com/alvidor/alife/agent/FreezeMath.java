package com.alvidor.alife.agent;

/**
 * Pure arithmetic for one frozen interval; every time quantity is in ticks.
 */
public final class FreezeMath {

    /** The most members one freeze can take. */
    public static final int MAX_TOLL = 2;

    /**
     * 20 ticks a second times 3,600 seconds.
     */
    private static final double TICKS_PER_HOUR = 72_000.0;

    private FreezeMath() {}

    /**
     * Ticks the party walked during the freeze: a random share of the shorter
     * of the away and catch-up times, or 0 when either is not positive.
     *
     * @param r01 draw, clamped to [0,1]
     */
    public static long walkedTicks(long awayTicks, long catchupTicks, double r01) {
        if (awayTicks <= 0 || catchupTicks <= 0) return 0;
        // The share lies in [0.35, 1]. For example, away 10,000 and catch-up 4,000 with r01 = 0.5
        // give 4,000 x 0.675 = 2,700.
        double share = 0.35 + 0.65 * clamp01(r01);
        return (long) (Math.min(awayTicks, catchupTicks) * share);
    }

    /**
     * Deserters across a freeze: rate x multiplier x hours, with the
     * fractional part realised by one draw. Capped at {@link #MAX_TOLL} and
     * never the whole group.
     *
     * @param r01 one draw, clamped to [0,1]
     */
    public static int toll(int members, long awayTicks, double ratePerHour,
                           double mult, double r01) {
        if (members <= 1 || awayTicks <= 0 || ratePerHour <= 0 || mult <= 0) return 0;
        // For example, 0.5 per hour x 2 over 108,000 ticks (1.5 h) is 1.5 expected: one deserter,
        // or two when the draw is below 0.5.
        double expected = ratePerHour * mult * (awayTicks / TICKS_PER_HOUR);
        int n = (int) Math.floor(expected);
        if (clamp01(r01) < expected - n) n++;
        // Capped at MAX_TOLL and at members - 1, so at least one member remains.
        return Math.max(0, Math.min(Math.min(n, MAX_TOLL), members - 1));
    }

    /**
     * Removes up to {@code n} members from the party, always leaving one.
     *
     * @return how many were removed
     */
    public static int applyToll(Roster roster, int n) {
        int removed = 0;
        // An n of zero or less removes nothing.
        while (removed < n && roster.size() > 1) { roster.removeOne(); removed++; }
        return removed;
    }

    /**
     * Heals {@code value} by {@code awayTicks / fullTicks}, capped at 1;
     * unchanged when either time is not positive.
     */
    public static float heal(float value, long awayTicks, long fullTicks) {
        if (awayTicks <= 0 || fullTicks <= 0) return value;
        // For example, 0.4 after 36,000 of 72,000 ticks heals to 0.9. The result is never above 1.
        return (float) Math.min(1.0, value + (double) awayTicks / fullTicks);
    }

    private static double clamp01(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
}
