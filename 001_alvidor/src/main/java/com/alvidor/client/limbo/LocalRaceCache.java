package com.alvidor.client.limbo;

import com.alvidor.race.KenshiRace;

/**
 * Клиентский кэш собственной расы локального игрока.
 *
 * <p>Пустая (или null) строка в {@link #set(String)} сбрасывает кэш на null; неизвестное
 * имя расы — тоже.</p>
 */
public final class LocalRaceCache {

    /**
     * volatile so a race written on one thread is seen by readers on other threads without a lock.
     */
    private static volatile KenshiRace current;

    private LocalRaceCache() {}

    /** Сохранить расу локального игрока. Принимает имя enum-константы. */
    public static void set(String raceId) {
        if (raceId == null || raceId.isEmpty()) { current = null; return; }
        // valueOf throws for a name with no matching constant; the catch turns that into null
        // rather than keeping the previous race.
        try {
            current = KenshiRace.valueOf(raceId);
        } catch (Exception e) {
            current = null;
        }
    }

    /** Текущая раса локального игрока, или null. */
    public static KenshiRace current() { return current; }
}
