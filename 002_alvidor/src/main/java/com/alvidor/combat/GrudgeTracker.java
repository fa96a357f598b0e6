package com.alvidor.combat;

import com.alvidor.factions.FactionId;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server-side memory of which factions each player recently hit. A grudge lasts
 * {@link #LINGER_TICKS} game ticks after the last recorded hit.
 */
public final class GrudgeTracker {

    private GrudgeTracker() {}

    /** How long a grudge lasts after the last hit (200 ticks ≈ 10 s). */
    private static final long LINGER_TICKS = 200L;

    /** player UUID → hit faction → game-time tick the grudge expires. */
    private static final Map<UUID, Map<FactionId, Long>> GRUDGES = new ConcurrentHashMap<>();

    /** Record that {@code player} hit a {@code faction} member at game time {@code now}. */
    public static void hit(UUID player, FactionId faction, long now) {
        // Factionless victims leave no grudge.
        if (faction == FactionId.NONE) return;
        // Each hit overwrites the expiry with now + 200. A hit at 1000 expires at 1200, and a
        // later hit at 1100 moves it to 1300.
        GRUDGES.computeIfAbsent(player, k -> new ConcurrentHashMap<>()).put(faction, now + LINGER_TICKS);
    }

    /** Does {@code player} hold an unexpired grudge with {@code faction}? */
    public static boolean isGrudged(UUID player, FactionId faction, long now) {
        Map<FactionId, Long> fs = GRUDGES.get(player);
        if (fs == null) return false;
        Long until = fs.get(faction);
        // The comparison is strict, so at tick 1200 a grudge ending at 1200 is already over.
        // Expired entries stay in the map until forget or clearAll.
        return until != null && now < until;
    }

    /** Drop {@code player}'s grudge with {@code faction}. */
    public static void forget(UUID player, FactionId faction) {
        Map<FactionId, Long> fs = GRUDGES.get(player);
        if (fs != null) fs.remove(faction);
    }

    /** Clear everything. */
    public static void clearAll() {
        GRUDGES.clear();
    }
}
