package com.alvidor.trade;

/**
 * Pure arithmetic behind the numbers the deal tablet prints.
 */
public final class Forecast {
    private Forecast() {}

    /** Sales revenue (none for a gift) minus goods bought minus fees. */
    public static long net(long sellValue, long buyCost, long fees, boolean gift) {
        // A gift earns nothing yet still pays for goods and fees, so the result can be negative.
        return (gift ? 0 : sellValue) - buyCost - fees;
    }

    /** What must be paid up front: the buy cost the sales don't cover, plus fees. */
    public static long upfront(long buyCost, long sellValue, long fees) {
        // For example, buy 800, sell 500, fees 30 gives 330. With buy 500 and sell 800 only the 30
        // in fees is due.
        return Math.max(0, buyCost - sellValue) + fees;
    }

    /** Trip slots for a number of people; see {@link Shipments#slotsOf}. */
    public static int slots(int people) { return Shipments.slotsOf(people); }

    /** Out and back as whole minutes (1200 ticks each), rounded up, at least one. */
    public static int roundTripMinutes(long oneWayTicks) {
        // For example, 1500 one-way ticks gives 3000 ticks out and back, and (3000 + 1199) / 1200
        // = 3 minutes. Zero ticks still gives 1.
        return (int) Math.max(1, (oneWayTicks * 2 + 1199) / 1200);
    }
}
