package com.alvidor.city;

/**
 * ENCLAVES — land a player holds inside a city. Stateless and pure: the weekly rent the
 * city charges, when overdue rent evicts, and how a war with the city arrests and then
 * seizes the enclave.
 */
public final class Enclave {

    /** Rent the city charges a player to keep their pocket of land there. */
    public static final int RENT_MIN = 10;
    public static final int RENT_MAX = 30;

    /** Footprint area one kat of weekly rent buys. */
    public static final int AREA_PER_KAT = 12;

    /** Days of overdue rent before the land is seized. */
    public static final long GRACE_DAYS = 7;

    /** Days of war with the city before an arrested enclave is seized. */
    public static final long SEIZE_AFTER_DAYS = 3;

    /** Troops a player may keep inside a city with no enclave there: one full squad. */
    public static final int TROOPS_BASE = 10;

    /** Further troops each enclave the player holds in the city allows. */
    public static final int TROOPS_PER_ENCLAVE = 10;

    private Enclave() {}

    /** Soft cap on a player's troops inside one city, for the enclaves held there. A negative count
     *  counts as none. */
    public static int troopQuota(int enclaves) {
        return TROOPS_BASE + TROOPS_PER_ENCLAVE * Math.max(0, enclaves);
    }

    /** Weekly rent the city asks for an enclave of {@code width x depth} footprint. Bigger pocket,
     *  bigger rent, within {@link #RENT_MIN}..{@link #RENT_MAX}. */
    public static int weeklyRent(int width, int depth) {
        int area = Math.max(0, width) * Math.max(0, depth);
        // Integer division, then the clamp. 10 x 10 = 100 gives 100 / 12 = 8, raised to 10. 15 x
        // 20 gives 25. 20 x 20 gives 33, capped at 30. A negative side gives 0 area, so RENT_MIN.
        return Math.max(RENT_MIN, Math.min(RENT_MAX, area / AREA_PER_KAT));
    }

    /** The state of ONE enclave. */
    public enum State { NORMAL, ARRESTED, SEIZED }

    /** At war, the enclave is ARRESTED and then SEIZED once {@code daysSinceWar} reaches
     *  {@link #SEIZE_AFTER_DAYS}. Out of war, it is SEIZED once the rent is overdue past
     *  {@link #GRACE_DAYS}. */
    public static State state(boolean atWar, long daysSinceWar, long daysOverdueRent) {
        // War is checked first, so overdue rent has no effect while at war.
        if (atWar) return daysSinceWar >= SEIZE_AFTER_DAYS ? State.SEIZED : State.ARRESTED;
        if (evict(daysOverdueRent)) return State.SEIZED;
        return State.NORMAL;
    }

    /** Days until a war that has begun seizes the enclave ({@code 0} = seized). */
    public static long daysToSeize(long daysSinceWar) {
        // Negative days count as 0. One day into a war leaves 2 days.
        return Math.max(0L, SEIZE_AFTER_DAYS - Math.max(0L, daysSinceWar));
    }

    /** Has this arrear run past the grace period? */
    public static boolean evict(long daysOverdue) {
        return daysOverdue >= GRACE_DAYS;
    }
}
