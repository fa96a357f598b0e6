package com.alvidor.crime;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Kenshi-style "oopsie tolerance". The first few attacks between a mob and
 * a player are considered accidental — the mob itself doesn't turn hostile.
 * Only repeated hits (>3 within one incident) bring the mob into a real fight.
 *
 * State is in-memory and short-lived (1800-tick incident window). This class
 * just answers "should I even start a fight?".
 */
public final class FriendlyFireTolerance {

    /** Number of hits the player can land without the mob turning hostile. */
    public static final int TOLERANCE = 3;

    /** Window (in game ticks) after the last hit during which the mob still
     *  counts as forgiving. */
    private static final int GRACE_TICKS = 20;

    /** After this many idle ticks since the last hit the incident is cleared. */
    private static final int INCIDENT_TICKS = 1800;

    private record Rec(int count, long lastHitTick) {}

    private static final Map<String, Rec> HITS = new ConcurrentHashMap<>();

    private FriendlyFireTolerance() {}

    private static String key(UUID mob, UUID player) { return mob + "#" + player; }

    /**
     * Register a hit and return whether the mob is still tolerating.
     * @return true = forgiving, false = hostile now.
     */
    public static boolean registerHit(UUID mob, UUID player, long now) {
        // compute updates each pair atomically, so simultaneous hits are not lost.
        Rec r = HITS.compute(key(mob, player), (k, old) -> {
            // A gap over 1800 ticks since the last hit starts a new incident, so this hit counts
            // as 1. Hits at 0, 100, 200, 300 give counts 1 to 4; a hit at 2200 resets to 1.
            int prev = (old == null || now - old.lastHitTick() > INCIDENT_TICKS)
                ? 0 : old.count();
            return new Rec(prev + 1, now);
        });
        return r.count() <= TOLERANCE;
    }

    /** Is this mob still in "forgiving" mode toward this player? */
    public static boolean isForgiven(UUID mob, UUID player, long now) {
        Rec r = HITS.get(key(mob, player));
        // Forgiving also needs the last hit within 20 ticks.
        return r != null && r.count() <= TOLERANCE && (now - r.lastHitTick()) <= GRACE_TICKS;
    }

    /** Clear in-memory state. */
    public static void clearAll() { HITS.clear(); }
}
