package com.alvidor.city;

/**
 * Pure numbers for a settlement whose people are being killed: how long a
 * kill counts, when the defence breaks, and when the dead may be replaced.
 */
public final class Slaughter {
    private Slaughter() {}

    /** A kill older than this (in ticks) no longer counts as ongoing. */
    public static final long WINDOW = 1_200L;

    /** Below this peak of defenders a rout is never reported. */
    public static final int MIN_PEAK = 3;

    /** The fraction of the peak standing below which the defence has broken. */
    public static final double ROUT_MORALE = 0.15;

    /** How long (in ticks, three in-game days) after the last kill before the
     *  dead may be replaced. */
    public static final long REPOPULATE_HOLD = 24_000L * 3L;

    /** Is the slaughter still going on? A kill counts fully for WINDOW ticks
     *  and not at all after. */
    public static boolean ongoing(long lastKill, long now) {
        // A lastKill of 0 means no kill. A lastKill later than now never counts. A kill 1,200
        // ticks ago still counts; one 1,201 ticks ago does not.
        return lastKill > 0L && now >= lastKill && now - lastKill <= WINDOW;
    }

    /** Has the defence broken: fewer standing than ROUT_MORALE of a peak of
     *  at least MIN_PEAK? */
    public static boolean broken(int standing, int peak) {
        if (peak < MIN_PEAK) return false;
        // Example: with a peak of 20 the threshold is 3.0, so 2 standing is broken and 3 is not.
        return standing < peak * ROUT_MORALE;
    }

    /** May the dead be replaced yet? */
    public static boolean mayRepopulate(long lastKill, long now) {
        // A lastKill of 0 or less means nobody was killed, so repopulation is always allowed.
        return lastKill <= 0L || now - lastKill >= REPOPULATE_HOLD;
    }

    /** In-game days until repopulation is allowed; zero once it is. */
    public static int daysUntilRepopulation(long lastKill, long now) {
        if (mayRepopulate(lastKill, now)) return 0;
        long left = REPOPULATE_HOLD - (now - lastKill);
        // Example: 30,000 ticks left rounds up to 2 days.
        return (int) ((left + 23_999L) / 24_000L); // rounds up to whole days
    }
}
