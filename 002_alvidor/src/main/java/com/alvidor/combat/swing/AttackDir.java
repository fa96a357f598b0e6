package com.alvidor.combat.swing;

import javax.annotation.Nullable;

/**
 * The four swing directions.
 */
public enum AttackDir {
    /**
     * Declaration order matters: ordinals index every per-direction move array and of().
     */
    THRUST, RIGHT, LEFT, UP;

    /** values() allocates; cached for lookups by ordinal. */
    private static final AttackDir[] VALUES = values();

    /** From an ordinal, or null if out of range. */
    @Nullable
    public static AttackDir of(int ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : null;
    }

    /** The opposite side: RIGHT and LEFT swap, THRUST and UP stay. */
    public AttackDir mirror() {
        return this == RIGHT ? LEFT : this == LEFT ? RIGHT : this;
    }

    /**
     * Does a guard in {@code guard} catch a strike from this direction? A strike is
     * blocked when {@code guard} is this strike's mirror.
     */
    public boolean blockedBy(AttackDir guard) {
        // So a RIGHT strike is caught by a LEFT guard, while THRUST and UP are caught by a guard
        // of the same kind.
        return guard == mirror();
    }

    public boolean sideways() {
        return this == RIGHT || this == LEFT;
    }

    /** Suffix of the guard clip against this strike; a thrust takes {@code forward}. */
    public String guardClipSuffix() {
        return this == THRUST ? "forward" : clipSuffix();
    }

    /** {@code attack_<class>_} + this. */
    public String clipSuffix() {
        return switch (this) {
            case THRUST -> "thrust";
            case RIGHT -> "right";
            case LEFT -> "left";
            case UP -> "up";
        };
    }
}
