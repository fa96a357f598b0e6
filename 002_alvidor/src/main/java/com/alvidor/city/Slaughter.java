package com.alvidor.city;

/**
 * Резня в городе: сколько она длится, сколько помнится, когда гарнизон
 * считается разбитым и когда город может заселиться снова.
 */
public final class Slaughter {
    private Slaughter() {}

    /** Окно после последнего убийства, в котором резня ещё идёт (1 минута). */
    public static final long WINDOW = 20L * 60;
    /** Сколько резня помнится (20 минут, один игровой день). */
    public static final long MEMORY = 20L * 60 * 20;
    /** При меньшем пике гарнизон разбитым не считается. */
    public static final int MIN_PEAK = 3;
    /** Ниже этой доли от пика гарнизон считается разбитым. */
    public static final double ROUT_MORALE = 0.15;
    /** Сколько после последнего убийства город не заселяется (1 час, три игровых дня). */
    public static final long REPOPULATE_HOLD = 20L * 60 * 60;

    /** true, пока с последнего убийства прошло не больше {@link #WINDOW}. */
    public static boolean ongoing(long lastKill, long now) {
        // lastKill <= 0 means no kill. A clock behind lastKill also counts as no slaughter.
        return lastKill > 0 && now >= lastKill && now - lastKill <= WINDOW;
    }

    /** true, пока с последнего убийства прошло не больше {@link #MEMORY}. */
    public static boolean remembered(long lastKill, long now) {
        return lastKill > 0 && now >= lastKill && now - lastKill <= MEMORY;
    }

    /** Гарнизон разбит: стоит меньше {@link #ROUT_MORALE} от пика (при пике не меньше {@link #MIN_PEAK}). */
    public static boolean broken(int standing, int peak) {
        if (peak < MIN_PEAK) return false;
        // Example: peak 10 gives a threshold of 1.5, so 1 standing is broken and 2 is not. At peak
        // 3 only 0 standing is broken.
        return standing < peak * ROUT_MORALE;
    }

    /** Можно заселять: убийств не было или прошло не меньше {@link #REPOPULATE_HOLD}. */
    public static boolean mayRepopulate(long lastKill, long now) {
        // There is no now >= lastKill guard here. A clock behind lastKill gives a negative
        // difference, so the answer is false.
        return lastKill <= 0 || now - lastKill >= REPOPULATE_HOLD;
    }

    /** Сколько игровых дней (с округлением вверх) осталось до заселения. */
    public static int daysUntilRepopulation(long lastKill, long now) {
        if (mayRepopulate(lastKill, now)) return 0;
        long left = REPOPULATE_HOLD - (now - lastKill);
        // Ceiling division by 24000 ticks, one game day. Example: left = 24001 gives 2 days and
        // left = 72000 gives 3.
        return (int) ((left + 20 * 60 * 20 - 1) / (20 * 60 * 20));
    }
}
