package com.alvidor.client.gui;

import com.alvidor.squad.SquadAiConfig;

/** Client copy of the squad AI config. AI config 상태 */
public final class AiConfigState {
    public static final boolean[] toggles = new boolean[SquadAiConfig.Toggle.values().length];
    public static int followOrd = 0;   // follow-distance ordinal

    public static void receive(boolean[] t, int follow) {
        // Copies only the overlapping length, so a shorter or longer incoming array never throws;
        // unmatched slots keep their old values.
        System.arraycopy(t, 0, toggles, 0, Math.min(t.length, toggles.length));
        followOrd = follow;
    }

    private AiConfigState() {}
}
