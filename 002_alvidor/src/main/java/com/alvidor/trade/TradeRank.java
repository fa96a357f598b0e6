package com.alvidor.trade;

/**
 * Trader rank of a player polity, earned by <em>turnover</em>.
 *
 * <p>What standing buys:
 * <ul>
 *   <li>the active-convoy cap grows (2 + rank);</li>
 *   <li>route slots (= rank): one-button routes ({@link StandingRoutes}).</li>
 * </ul>
 */
public final class TradeRank {
    private TradeRank() {}

    /** Turnover thresholds in kats of the first ranks (rank 1 → 3,000). */
    private static final long[] BASE = { 0L, 3_000L, 20_000L, 100_000L, 500_000L };

    /** The rank for a lifetime turnover: the highest rung whose threshold has been reached. */
    public static int of(long turnover) {
        int r = 0;
        // Climbs while the next threshold is reached. For example, 25,000 passes 3,000 and 20,000
        // but not 100,000, giving rank 2.
        for (long next = nextAt(0); turnover >= next; next = nextAt(r)) r++;
        return r;
    }

    /** Turnover threshold of a rank: the literal table for the first rungs, then ×4 per rung. */
    public static long at(int rank) {
        // Past the table each rung is four times the last. Rank 5 needs 2,000,000 and rank 6 needs
        // 8,000,000.
        return rank < BASE.length ? BASE[rank] : BASE[BASE.length - 1] * (long) Math.pow(4.0, rank - BASE.length + 1);
    }

    public static long nextAt(int rank) { return at(rank + 1); }

    /** Convoys a polity can run at once. */
    public static int maxActive(int rank) { return 2 + rank; }

    /** Standing routes a polity can hold: one slot per rung, none at rank 0. */
    public static int maxRoutes(int rank) { return rank; }
}
