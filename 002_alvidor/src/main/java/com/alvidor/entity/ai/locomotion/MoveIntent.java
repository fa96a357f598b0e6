package com.alvidor.entity.ai.locomotion;

import net.minecraft.world.phys.Vec3;

/**
 * A movement request handed to {@link MobLocomotion#request}.
 *
 * {@code targetPos} is the destination; {@code lateralOffset} is an optional offset added to
 * it in {@link #resolvedTarget()}.
 */
public record MoveIntent(
        Vec3 targetPos,
        Urgency urgency,
        double speedModifier,
        boolean allowGapJump,
        Vec3 lateralOffset,
        boolean allowSteering) {

    /** Default speed, steering allowed, no gap jumps, no offset. */
    public MoveIntent(Vec3 targetPos, Urgency urgency) {
        // A null lateralOffset means no offset; resolvedTarget() then returns targetPos unchanged.
        this(targetPos, urgency, 1.0D, false, null, true);
    }

    public MoveIntent(Vec3 targetPos, Urgency urgency, double speedModifier) {
        this(targetPos, urgency, speedModifier, false, null, true);
    }

    /** Copy with gap jumps allowed or forbidden. */
    public MoveIntent withGapJump(boolean allow) {
        return new MoveIntent(targetPos, urgency, speedModifier, allow, lateralOffset, allowSteering);
    }

    /** Copy with straight-line steering allowed or forbidden. */
    public MoveIntent withSteering(boolean allow) {
        return new MoveIntent(targetPos, urgency, speedModifier, allowGapJump, lateralOffset, allow);
    }

    /** targetPos plus the optional lateral offset. */
    public Vec3 resolvedTarget() {
        // With an offset, each call builds a new Vec3.
        return lateralOffset == null ? targetPos : targetPos.m_82549_(lateralOffset);
    }
}
