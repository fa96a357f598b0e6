package com.alvidor.entity.ai.locomotion;

/**
 * How badly a goal wants to move this tick. A higher ordinal out-prioritises a lower one;
 * at equal urgency the later caller takes the tick.
 */
public enum Urgency {
    /**
     * Declaration order is the priority. Reordering changes arbitration, speed caps, the gap-jump
     * consent check and isRunningNow.
     */
    IDLE,
    WORK,
    PATROL,
    COMBAT,
    DIRECTOR;

    /** {@code true} if {@code this} should take the tick over {@code other} (ties → caller). */
    public boolean beats(Urgency other) {
        return this.ordinal() >= other.ordinal();
    }
}
