package com.alvidor.client.ui.hud;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a HUD surface alive for {@link #LINGER_MS} past the last frame it had
 * something to show.
 */
public final class HudHold {
    private HudHold() {}

    /** How long a holdable surface stays after its last newsworthy frame. */
    public static final long LINGER_MS = 2500;

    private static final Map<String, Long> UNTIL = new HashMap<>();

    /** @return true while the surface should exist at all — present now, or
     *  within {@link #LINGER_MS} of the last time it was. */
    public static boolean keep(String key, boolean present, long nowMs) {
        if (present) {
            // Each present frame pushes the deadline forward, so lingering counts from the last
            // present call.
            UNTIL.put(key, nowMs + LINGER_MS);
            return true;
        }
        Long u = UNTIL.get(key);
        // A key never seen as present, or dropped by clear, returns false. nowMs must come from
        // the same clock as earlier calls.
        return u != null && nowMs < u;
    }

    /** Drop linger memory. */
    public static void clear() { UNTIL.clear(); }
}
