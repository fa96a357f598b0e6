package com.alvidor.squad;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Tracker for the "selected units" glow. */
public final class SelectionGlow {

    private SelectionGlow() {}

    // entity id -> wall-clock ms until which it should glow
    private static final Map<Integer, Long> UNTIL = new ConcurrentHashMap<>();

    /** Highlight these entities for ~{@code ticks} game ticks (clears any previous selection). */
    public static void show(int[] entityIds, int ticks) {
        // Only one selection is tracked at a time, and a new one replaces the old.
        UNTIL.clear();
        // Ticks become wall-clock time at 50 ms per tick, so 20 ticks gives 1000 ms.
        long until = System.currentTimeMillis() + ticks * 50L;
        for (int id : entityIds) UNTIL.put(id, until);
    }

    /** True while the entity is inside its highlight window; lazily expires stale entries. */
    public static boolean isGlowing(int entityId) {
        Long until = UNTIL.get(entityId);
        if (until == null) return false;
        if (System.currentTimeMillis() < until) return true;
        // An expired entry is removed the first time it is queried after expiry.
        UNTIL.remove(entityId);
        return false;
    }

    /** Drop all highlights. */
    public static void clear() {
        UNTIL.clear();
    }
}
