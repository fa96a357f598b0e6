package com.alvidor.combat;

import com.alvidor.factions.FactionId;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player faction grudges: each strike a player lands on someone of faction F keeps F's grudge
 * against that player hot for a short while.
 *
 * <p>In-memory and keyed by player UUID; grudges are not persisted.
 */
public final class GrudgeTracker {

    /** How long a grudge stays hot after the last strike (game ticks; ~10s at 20 TPS). */
    private static final long LINGER_TICKS = 200L;

    private GrudgeTracker() {}

    /** player UUID → per-faction "grudge is hot until this game-tick". */
    private static final Map<UUID, Map<FactionId, Long>> GRUDGES =
            new ConcurrentHashMap<>();

    /** Record that {@code player} struck someone of {@code faction} at game-time {@code now}. {@code FactionId.NONE}
     *  (an unaligned victim) raises no grudge. */
    public static void hit(UUID player, FactionId faction, long now) {
        if (faction == FactionId.NONE) return;
        // Each strike overwrites the expiry rather than adding to it. A strike at tick 1000 keeps
        // the grudge hot through tick 1199.
        GRUDGES.computeIfAbsent(player, k -> new ConcurrentHashMap<>())
                .put(faction, now + LINGER_TICKS);
    }

    /** Is {@code player}'s grudge against {@code faction} still hot at game-time {@code now}? */
    public static boolean isGrudged(UUID player, FactionId faction, long now) {
        Map<FactionId, Long> m = GRUDGES.get(player);
        if (m == null) return false;
        Long expire = m.get(faction);
        // Strictly less, so the grudge has cooled at exactly the expiry tick.
        return expire != null && now < expire;
    }

    /** Drop {@code player}'s grudge against {@code faction}. */
    public static void forget(UUID player, FactionId faction) {
        Map<FactionId, Long> m = GRUDGES.get(player);
        if (m != null) m.remove(faction);
    }

    /** Clear every grudge. */
    public static void clearAll() { GRUDGES.clear(); }
}
