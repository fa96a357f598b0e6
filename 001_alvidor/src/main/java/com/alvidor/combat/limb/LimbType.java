/*
 * Seven body locations, each tagged at construction with whether it is a limb. isVital is simply
 * the negation of that flag, while the arm, leg and side checks compare against fixed constants,
 * so the three vitals answer false to all four.
 */
package com.alvidor.combat.limb;

/**
 * Kenshi-style body locations: the three <b>vitals</b> (HEAD, CHEST, STOMACH)
 * and the four limbs.
 */
public enum LimbType {
    HEAD(false), CHEST(false), STOMACH(false),
    RIGHT_ARM(true), LEFT_ARM(true), RIGHT_LEG(true), LEFT_LEG(true);

    /** True for limbs (anything but a vital). */
    public final boolean isLimb;

    LimbType(boolean isLimb) {
        this.isLimb = isLimb;
    }

    public boolean isVital() {
        return !isLimb;
    }

    public boolean isArm() {
        return this == RIGHT_ARM || this == LEFT_ARM;
    }

    public boolean isLeg() {
        return this == RIGHT_LEG || this == LEFT_LEG;
    }

    public boolean isRightSide() {
        return this == RIGHT_ARM || this == RIGHT_LEG;
    }

    public boolean isLeftSide() {
        return this == LEFT_ARM || this == LEFT_LEG;
    }

    public String displayName() {
        // The switch expression names every constant, so adding a constant without a case here
        // fails to compile.
        return switch (this) {
            case HEAD -> "Head";
            case CHEST -> "Chest";
            case STOMACH -> "Stomach";
            case RIGHT_ARM -> "Right Arm";
            case LEFT_ARM -> "Left Arm";
            case RIGHT_LEG -> "Right Leg";
            case LEFT_LEG -> "Left Leg";
        };
    }
}
