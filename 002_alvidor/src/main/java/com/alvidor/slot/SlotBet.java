package com.alvidor.slot;

/** The bet ladder — pure, client-free (server reducer + menu share). */
public final class SlotBet {

    /** Bet ladder bounds. */
    public static final long MIN = 5, MAX = 5000, DEFAULT = 25;

    private SlotBet() {}

    /** One ladder notch: 5 below 100, 25 below 1,000, 250 above. */
    private static long stepUp(long bet) { return bet < 100 ? 5 : bet < 1000 ? 25 : 250; }
    /**
     * Uses <= where stepUp uses <, so a step down retraces a step up: 100 falls to 95 and 1000 to
     * 975.
     */
    private static long stepDown(long bet) { return bet <= 100 ? 5 : bet <= 1000 ? 25 : 250; }

    /** The neighbouring ladder bet. On the way UP it only moves if the balance covers the new bet,
     *  otherwise the bet stays. A stale over-balance bet is first clamped into affordable range. */
    public static long next(long bet, boolean up, long balance) {
        bet = clamp(bet, balance);
        if (up) {
            long upOne = Math.min(MAX, bet + stepUp(bet));
            // An unaffordable step leaves the bet where it is.
            return upOne <= balance ? upOne : bet;
        }
        return Math.max(MIN, bet - stepDown(bet));
    }

    /** Clamp a stored bet into the ladder bounds, then step it down until the balance covers it
     *  (never below MIN). */
    public static long clamp(long bet, long balance) {
        bet = Math.max(MIN, Math.min(MAX, bet));
        while (bet > balance && bet > MIN) bet -= stepDown(bet);
        // A stored bet off the ladder, such as 7, can step below MIN and is raised back to it.
        // With a balance under MIN the result is still MIN.
        return Math.max(MIN, bet);
    }
}
