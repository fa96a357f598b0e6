/*
 * Three NPC stances; isHostile is true only for HOSTILE.
 */
package com.alvidor.entity.npc;

public enum NpcDisposition {
    ALLY, NEUTRAL, HOSTILE;

    public boolean isHostile() {
        return this == HOSTILE;
    }
}
