/*
 * Classifies each body part by the flag given to its constructor; the methods below derive arm and
 * leg tests, left-right mirroring and display names from the constant itself.
 */
package com.alvidor.combat.limb;

/** Body parts: four limbs plus head/chest/stomach. The torso parts (non-limbs) are vital. */
public enum LimbType {
    HEAD(false), CHEST(false), STOMACH(false),
    RIGHT_ARM(true), LEFT_ARM(true), RIGHT_LEG(true), LEFT_LEG(true);

    public final boolean isLimb;

    LimbType(boolean isLimb) { this.isLimb = isLimb; }

    public boolean isVital() { return !isLimb; }
    public boolean isArm() { return this == RIGHT_ARM || this == LEFT_ARM; }
    public boolean isLeg() { return this == RIGHT_LEG || this == LEFT_LEG; }

    /**
     * Torso parts map to themselves, so mirroring twice returns the original, e.g. RIGHT_LEG to
     * LEFT_LEG to RIGHT_LEG.
     */
    public LimbType mirrored() {
        return switch (this) {
            case RIGHT_ARM -> LEFT_ARM;
            case LEFT_ARM -> RIGHT_ARM;
            case RIGHT_LEG -> LEFT_LEG;
            case LEFT_LEG -> RIGHT_LEG;
            default -> this;
        };
    }

    public String displayName() {
        // This switch has no default, so any new constant needs a case here or the code won't
        // compile.
        return switch (this) {
            case RIGHT_ARM -> "Right Arm";
            case LEFT_ARM -> "Left Arm";
            case RIGHT_LEG -> "Right Leg";
            case LEFT_LEG -> "Left Leg";
            case HEAD -> "Head";
            case CHEST -> "Chest";
            case STOMACH -> "Stomach";
        };
    }
}
