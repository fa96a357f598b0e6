/*
 * Process-wide cache keyed by player UUID that holds a race and an integer variant in two
 * concurrent maps. set writes both entries and clear removes both; readers get null for an unknown
 * race.
 */
package com.alvidor.race;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/** Кеш расы/варианта игроков по UUID. */
public final class PlayerRaceView {

    private static final Map<UUID, KenshiRace> RACE = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> VARIANT = new ConcurrentHashMap<>();

    private PlayerRaceView() { }

    public static void set(UUID player, KenshiRace race, int variant) {
        RACE.put(player, race);
        VARIANT.put(player, variant);
    }

    public static void clear(UUID player) {
        RACE.remove(player);
        VARIANT.remove(player);
    }

    @Nullable
    public static KenshiRace get(UUID player) { return RACE.get(player); }

    public static int variantOf(UUID player) {
        // Unknown players, including after clear, read as variant 0, the same as a stored 0.
        return VARIANT.getOrDefault(player, 0);
    }
}
