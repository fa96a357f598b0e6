package com.alvidor.trade;

/**
 * Pure formulas for road ambushes: how likely raiders come, how many, and how
 * much cargo a won fight still loses. The fight itself runs elsewhere.
 */
public final class AmbushModel {
    private AmbushModel() {}

    /** The guard force the road sees: the raw headcount. */
    public static double guardPower(int people) {
        return people;
    }

    /** One fighter's share of guard power from its skill sum, within [0.5, 2.0]. */
    public static double fighterPower(int skillSum) {
        // E.g. a skill sum of 180 gives 0.5 + 1.0 = 1.5. Sums of 270 or more hit 2.0, and negative
        // sums stay at 0.5.
        return Math.max(0.5, Math.min(2.0, 0.5 + skillSum / 3.0 / 60.0));
    }

    /** Share of the danger the guard cancels: half at power == threshold. */
    public static double protection(double power, double threshold) {
        // E.g. power 4 against threshold 4 gives 0.5.
        return power <= 0 ? 0 : power / (power + threshold);
    }

    /** Ambush chance for one leg: clamped danger reduced by protection, capped. */
    public static double chance(double danger, double power, double threshold, double cap) {
        double d = Math.max(0.0, Math.min(1.0, danger));
        // E.g. danger 0.6 with protection 0.5 gives 0.3 before the cap.
        return Math.min(cap, d * (1.0 - protection(power, threshold)));
    }

    /** Lure of a shipment's value: richer caravans draw up to +75%. */
    public static double lure(long value) {
        // E.g. a value of 3000 gives 1.5. Values of 4500 or more give 1.75, and negative values
        // give 1.0.
        return 1.0 + Math.min(0.75, Math.max(0L, value) / 6000.0);
    }

    /** How many raiders come: from 2 up to 7 with the road's danger. */
    public static int ambushers(double danger) {
        // E.g. danger 0.5 gives 2 + round(2.5) = 5, and danger 1.0 gives 7.
        return Math.max(2, Math.min(7, 2 + (int) Math.round(danger * 5.0)));
    }

    /** Cargo share lost on a won fight, scaled by the guards killed, capped. */
    public static double cargoLossWon(int deadPeople, int startPeople, double cap) {
        // E.g. cap 0.3 with 1 of 4 dead gives 0.15. Half the guard dead reaches the cap. An empty
        // guard takes the full cap.
        return startPeople <= 0 ? cap : Math.min(cap, cap * deadPeople / startPeople * 2.0);
    }
}
