package com.alvidor.client.gui;

import com.alvidor.squad.SquadAiConfig;

/**
 * Client mirror of the sortie-AI toggles, so the screen shows the state
 * received from the server rather than defaults.
 */
public final class AiConfigState {

    /** index-aligned with {@code SquadAiConfig.Toggle} */
    public static final boolean[] toggles =
            new boolean[SquadAiConfig.Toggle.values().length];

    public static int followOrd = 0;

    public static void receive(boolean[] states, int follow) {
        // Only the overlapping prefix is copied: extra incoming states are dropped, and missing
        // ones keep their previous value.
        System.arraycopy(states, 0, toggles, 0, Math.min(states.length, toggles.length));
        followOrd = follow;
    }

    private AiConfigState() {}
}
