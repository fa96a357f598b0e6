package com.alvidor.factions;

import net.minecraftforge.eventbus.api.Event;

/**
 * Fired on the Forge event bus when a faction-to-faction relation changes.
 */
public class FactionRelationChangedEvent extends Event {

    private final FactionId factionA;
    private final FactionId factionB;
    private final int oldRelation;
    private final int newRelation;

    /**
     * The values are not validated; old may equal new, since setRelation posts even when the value
     * is unchanged.
     */
    public FactionRelationChangedEvent(FactionId a, FactionId b, int oldRel, int newRel) {
        this.factionA    = a;
        this.factionB    = b;
        this.oldRelation = oldRel;
        this.newRelation = newRel;
    }

    public FactionId getFactionA()    { return factionA; }
    public FactionId getFactionB()    { return factionB; }
    public int getOldRelation()       { return oldRelation; }
    public int getNewRelation()       { return newRelation; }

    /** True if this change pushed the relation below neutral. */
    public boolean becameHostile()    { return newRelation < 0 && oldRelation >= 0; }

    /** True if this change brought the relation back to neutral or above. */
    public boolean becameNeutral()    { return newRelation >= 0 && oldRelation < 0; }
}
