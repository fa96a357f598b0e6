/*
 * Keeps the mutable animation state for one animated entity: the current base clip and the clip it
 * replaced, their start times, and overlays such as an action, an attack move, a draw clip and a
 * shot clip. It also owns four separate AnimPose buffers and values for smoothing, airborne and
 * jump handling, and scenes. switchTo and startAction only record a change when the name differs,
 * so calling them every frame doesn't restart timing.
 */
package com.alvidor.client.anim;

import javax.annotation.Nullable;

public final class AnimState {

    String base = "";

    String gait = "";
    String prevGait = "";
    String prev = "";

    float prevStart;

    float baseStart;

    float blendStart;

    float baseSwingStart;

    float prevSwingStart;

    float lastComputeAt = -1f;

    Object lastResult;

    String action = "";

    float actionStart;

    float blockImpactUntil;

    float recoilFrom = -1f;
    float recoilStart = -1f;

    float attackStart = -1f;

    int lastSwingTime = -1;

    final com.alvidor.combat.swing.ComboState attackCombo = new com.alvidor.combat.swing.ComboState();

    @Nullable
    com.alvidor.combat.swing.AttackMove currentAttackMove;

    /** The move is held at its hold tick until released. */
    boolean attackCharging;

    @Nullable
    String drawClip;
    float drawStart = -1f;
    float drawRate = 1f;

    /** A clip played once over the base pose: a dodge, a shield bash or a hit reaction. */
    @Nullable
    String shotClip;
    float shotStart = -1f;
    float shotWeight = 1f;

    final AnimPose poseBase = new AnimPose();

    final AnimPose poseOther = new AnimPose();

    final AnimPose poseOut = new AnimPose();

    public final AnimPose poseSmooth = new AnimPose();

    public boolean smoothGhost;

    boolean moving;

    float smoothAmount;

    float lastSwitch;

    float swingAtSwitch;

    float phaseOffset;

    float lastRaw = Float.NaN;

    String lastRawGait = "";

    boolean wasAirborne;
    float airborneSince = -1f;

    int sceneIndex = -1;

    float sceneStart;

    double lastMotionY;

    int lastJumpTick = -1000;

    float lastJumpCalc = -1f;

    float jumpTarget;

    boolean jumpFlip;

    long lastSeen;

    /**
     * Moves the current base clip into prev along with its start times, so the caller can
     * cross-fade from prev to next starting at now. gait itself is not updated here; only its old
     * value goes into prevGait.
     */
    void switchTo(String next, float now, float swing) {
        if (next.equals(base))
            return;
        prevGait = gait;
        prev = base;
        prevStart = baseStart;
        prevSwingStart = baseSwingStart;
        blendStart = now;
        base = next;
        baseStart = now;
        baseSwingStart = swing;
    }

    /**
     * Calling it again with the running action keeps the original actionStart.
     */
    void startAction(String name, float now) {
        if (name.equals(action))
            return;
        action = name;
        actionStart = now;
    }

    /**
     * Only the name is cleared. actionStart keeps its old value until the next startAction sets
     * it.
     */
    void clearAction() {
        action = "";
    }
}
