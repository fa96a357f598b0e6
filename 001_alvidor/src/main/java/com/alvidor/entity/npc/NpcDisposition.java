/*
 * Attitude values with predicates: HOSTILE and PREY count as hostile, ALLY and NEUTRAL allow talk,
 * AFRAID allows neither, and hostileOnSight is false for every value.
 */
package com.alvidor.entity.npc;

public enum NpcDisposition {

    ALLY,

    NEUTRAL,

    HOSTILE,

    PREY,

    AFRAID;

    public boolean isHostile() {
        return this == HOSTILE || this == PREY;
    }

    public boolean allowsTalk() {
        return this == NEUTRAL || this == ALLY;
    }

    public boolean hostileOnSight() {
        return false;
    }
}
