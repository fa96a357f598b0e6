package com.alvidor.entity.siege;

/** The phases of a siege operation. */
public enum SiegePhase {
    ENCAMP,
    BOMBARD,
    /**
     * assaulting() groups this phase with SACK; any new phase needs that check reviewed.
     */
    ASSAULT,
    SACK,
    RETREAT;

    /** True for ASSAULT and SACK. */
    public boolean assaulting() { return this == ASSAULT || this == SACK; }
}
