package com.alvidor.combat.swing;

/** One timed strike segment of a swing. */
public final class HitWindow {

    /** The plane of the swing's arc, relative to the actor. */
    public enum Plane {
        /** Flat, side-to-side arc. */
        HORIZONTAL,
        /** Up-and-down arc. */
        VERTICAL
    }

    /** First and last tick this window can strike. {@code to} is exclusive. */
    public final int from;
    /**
     * Exclusive: from 4, to 7 strikes on ticks 4, 5 and 6.
     */
    public final int to;

    /** Permitted arc from the swing axis to either side, in degrees. */
    public final float arcDeg;

    public final Plane plane;

    /** Damage multiplier for hits landed in this window. */
    public final float damageMult;

    /** How many distinct actors one pass of this window can strike. */
    public final int maxTargets;

    public HitWindow(int from, int to, float arcDeg, Plane plane, float damageMult, int maxTargets) {
        this.from = from;
        this.to = to;
        this.arcDeg = arcDeg;
        this.plane = plane;
        this.damageMult = damageMult;
        this.maxTargets = maxTargets;
    }

    /**
     * Defaults: damage unchanged, and up to 3 targets per pass.
     */
    public HitWindow(int from, int to, float arcDeg, Plane plane) {
        this(from, to, arcDeg, plane, 1.0f, 3);
    }

    public int length() {
        // Never below 1, so it is safe as a divisor even when from equals to.
        return Math.max(1, to - from);
    }

    public boolean contains(int tick) {
        // When from equals to, the window contains no tick at all.
        return tick >= from && tick < to;
    }
}
