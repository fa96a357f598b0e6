package com.alvidor.city;

/**
 * RUIN — how broken a city physically is, not who holds it, on a 0..{@link #MAX} scale.
 * Raised by assaults, sackings and repelled attacks, floored by pending block damage and
 * repaired day by day while the city is manned.
 */
public final class Ruin {

    public static final int MAX = 100;

    /** Ruin added by an assault. */
    public static final int PER_ASSAULT = 18;
    /** Ruin added by a sacking. */
    public static final int PER_SACK = 12;
    /** Ruin added by a repelled attack. */
    public static final int PER_REPELLED = 6;

    /** Ruin a manned city repairs per day. */
    public static final int REPAIR_ALIVE = 3;
    /** An empty city repairs nothing. */
    public static final int REPAIR_EMPTY = 0;

    /** From this a city is RUINED: its shops close. */
    public static final int RUINED_AT = 60;
    /** From this it is derelict. */
    public static final int DERELICT_AT = 85;

    /** Pending damaged blocks per point of ruin. */
    public static final int BLOCKS_PER_POINT = 8;

    private Ruin() {}

    /**
     * Every result in this class passes through clamp, so ruin stays within 0..MAX.
     */
    public static int clamp(int value) { return Math.max(0, Math.min(MAX, value)); }

    /** Apply one event's damage. */
    public static int afterEvent(int ruin, int amount) { return clamp(ruin + amount); }

    /** Apply one day's repair: a manned city repairs {@link #REPAIR_ALIVE}, an empty one
     *  {@link #REPAIR_EMPTY}. */
    public static int afterDay(int ruin, boolean populated) {
        return clamp(ruin - (populated ? REPAIR_ALIVE : REPAIR_EMPTY));
    }

    /** Floor ruin at the live pending damage: {@code pendingBlocks} un-repaired blocks,
     *  {@link #BLOCKS_PER_POINT} blocks to a point. */
    public static int fromDamage(int ruin, int pendingBlocks) {
        // Only ever raises ruin. 80 pending blocks give 10 points, 7 give 0, and 800 or more reach
        // MAX.
        return Math.max(clamp(ruin), Math.min(MAX, pendingBlocks / BLOCKS_PER_POINT));
    }

    public static boolean ruined(int ruin) { return ruin >= RUINED_AT; }

    public static boolean derelict(int ruin) { return ruin >= DERELICT_AT; }

    /** Multiplier on what a city can turn out — linear in ruin, floored at 0.15. */
    public static float capacityMult(int ruin) {
        // Ruin 40 gives 0.6. Above ruin 85 the line drops below 0.15, so the floor holds.
        return Math.max(0.15f, 1f - clamp(ruin) / (float) MAX);
    }

    /** How many of its shops a city keeps open: ruin thins them; a ruined city opens none. */
    public static int workingShops(int shops, int ruin) {
        if (ruined(ruin)) return 0;
        // Rounds a float. 3 shops at ruin 40 give round(1.8) = 2.
        return Math.max(0, Math.round(shops * capacityMult(ruin)));
    }
}
