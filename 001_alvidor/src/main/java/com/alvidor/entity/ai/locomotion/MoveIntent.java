package com.alvidor.entity.ai.locomotion;

import net.minecraft.world.phys.Vec3;

/**
 * A goal's declaration of movement. {@link MobLocomotion} reads it and decides how the mob
 * gets there (steer vs. path vs. gap jump).
 *
 * @param targetPos    the destination the mob should converge on.
 * @param urgency      goal priority used for per-tick arbitration.
 * @param speedModifier multiplier for the movement speed (1.0 = normal). The engine caps
 *                     it for the slower urgencies.
 * @param allowGapJump  allow the gap lookahead to take over this move for a jump.
 * @param lateralOffset optional offset added to the target, or null.
 * @param allowSteering permit the local steering step instead of a full path.
 */
public record MoveIntent(
        Vec3 targetPos,
        Urgency urgency,
        double speedModifier,
        boolean allowGapJump,
        Vec3 lateralOffset,
        boolean allowSteering
) {
    public MoveIntent(Vec3 targetPos, Urgency urgency) {
        // Defaults are normal speed, no gap jump, no offset, and steering allowed.
        this(targetPos, urgency, 1.0, false, null, true);
    }

    public MoveIntent(Vec3 targetPos, Urgency urgency, double speedModifier) {
        this(targetPos, urgency, speedModifier, false, null, true);
    }

    public MoveIntent withGapJump(boolean allow) {
        // Records are immutable, so each with* method returns a new intent and leaves this one
        // unchanged.
        return new MoveIntent(targetPos, urgency, speedModifier, allow, lateralOffset, allowSteering);
    }

    public MoveIntent withLateralOffset(Vec3 offset) {
        return new MoveIntent(targetPos, urgency, speedModifier, allowGapJump, offset, allowSteering);
    }

    public MoveIntent withSteering(boolean allow) {
        return new MoveIntent(targetPos, urgency, speedModifier, allowGapJump, lateralOffset, allow);
    }

    /** The destination after the lateral offset is applied — what {@link MobLocomotion} moves toward. */
    public Vec3 resolvedTarget() {
        // With no offset, the target is returned as given.
        return lateralOffset == null ? targetPos : targetPos.m_82549_(lateralOffset);
    }
}
