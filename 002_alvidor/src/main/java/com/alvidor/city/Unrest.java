package com.alvidor.city;

/**
 * A city's unrest as pure maths: raid heat, crime heat, ruin, hunger and
 * missing guards set a target level, and unrest drifts toward it day by day.
 *
 * <p>Zero Minecraft types on purpose: numbers in, verdict out.
 */
public final class Unrest {
    /**
     * This ceiling applies to unrest, raid heat and the target.
     */
    public static final int MAX = 100;
    /** Daily drift rate while unrest rises toward its target. */
    public static final double UP = 0.12;
    /** Daily drift rate while unrest falls toward its target. */
    public static final double DOWN = 0.08;
    /** Heat added by one raid. */
    public static final int RAID_HEAT = 30;
    public static final double RAID_COOL = 0.75;
    /** Heat added by one crime. */
    public static final int CRIME_HEAT = 4;
    /** Ceiling of crime heat. */
    public static final int CRIME_CAP = 60;
    public static final double CRIME_COOL = 0.6;
    public static final int GUILD_CONTROL = 10;
    /** Lower bounds of the unrest bands. */
    public static final int UNEASY = 20;
    public static final int TROUBLED = 40;
    public static final int LAWLESS = 60;
    public static final int COLLAPSE = 80;

    private Unrest() {}

    public enum Band { CALM, UNEASY, TROUBLED, LAWLESS, COLLAPSE }

    /**
     * Lower bounds are inclusive and checked from the top down, so 80 is COLLAPSE and 79.9 is
     * LAWLESS. Anything below 20, including negative values, is CALM.
     */
    public static Band band(double unrest) {
        if (unrest >= COLLAPSE) return Band.COLLAPSE;
        if (unrest >= LAWLESS) return Band.LAWLESS;
        if (unrest >= TROUBLED) return Band.TROUBLED;
        if (unrest >= UNEASY) return Band.UNEASY;
        return Band.CALM;
    }

    /** Heat after a raid, capped at MAX. */
    public static double raidHeat(double heat) {
        // A heat of 80 plus one raid caps at 100.
        return Math.min(MAX, heat + RAID_HEAT);
    }

    /** Heat after a crime, capped at CRIME_CAP. */
    public static double crimeHeat(double heat) {
        // Fifteen crimes starting from 0 reach the cap of 60.
        return Math.min(CRIME_CAP, heat + CRIME_HEAT);
    }

    /** The level unrest drifts toward; hunger and guardGap are fractions in [0, 1]. */
    public static double target(double raidHeat, double crimeHeat, int ruin, double hunger, double guardGap) {
        // Raid heat 30, crime heat 20, ruin 40, hunger 0.5 and guardGap 0 give 9 + 10 + 14 + 12.5
        // = 45.5, which is TROUBLED.
        double t = raidHeat * 0.3 + crimeHeat * 0.5 + ruin * 0.35
                + clamp01(hunger) * 25.0 + clamp01(guardGap) * 15.0;
        return Math.min(MAX, t);
    }

    /** One day's drift toward the target: faster rising than falling. */
    public static double afterDay(double unrest, double target) {
        // Because both rates are below 1, one day never overshoots the target. Rising from 20
        // toward 70 gives 26, and falling from 70 toward 20 gives 66.
        double rate = target > unrest ? UP : DOWN;
        return Math.max(0.0, Math.min(MAX, unrest + (target - unrest) * rate));
    }

    /** How worthwhile the city is to prey on: less with ruin and with unrest, never below 0.05. */
    public static double preyValue(int ruin, double unrest) {
        // Ruin is capped at 100 here. Ruin 0 with unrest 0 gives 1.1, ruin 50 with unrest 100
        // gives about 0.354 x 0.6 = 0.21, and ruin 100 hits the 0.05 floor.
        double whole = Math.pow(1.0 - Math.min(MAX, ruin) / 100.0, 1.5);
        return Math.max(0.05, whole * (1.1 - unrest / 200.0));
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }
}
