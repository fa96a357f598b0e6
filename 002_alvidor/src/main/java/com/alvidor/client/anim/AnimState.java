/*
 * Holds the animation state for a single entity between frames: the current and previous base
 * loops with their start times, the current action, blocking, drawing and attack status, timers
 * for jumps, steps, hits and dodges, and several AnimPose buffers. Most fields are
 * package-private, so other classes in this package read and write them directly. switchTo and
 * startAction are the only methods; they record start times so that blends and clips can be timed
 * from the moment of each change.
 */
package com.alvidor.client.anim;

import com.alvidor.combat.swing.AttackMove;

import javax.annotation.Nullable;

/** 单个实体的动画运行状态。 */
public final class AnimState {
    // ── 基座循环
    final float[] locoEff = new float[Gaits.LOCO.length];
    /**
     * base starts empty, so the first switchTo with any other name counts as a change.
     */
    String base = "", gait = "", prevGait = "", prev = "";
    float baseStart, prevStart, blendStart, baseSwingStart, prevSwingStart;
    float lastComputeAt = -1f; Object lastResult;
    String action = ""; float actionStart;
    float blockImpactUntil; float carry;
    /**
     * Timestamps that start at -1 have not yet been set by any shown code.
     */
    float recoilFrom = -1f, recoilStart = -1f;
    float attackStart = -1f;
    @Nullable String blockClip; float blockStart = -1f;
    @Nullable String blockPrevClip; float blockSwitchStart = -1f;
    float blockImpactStart = -1f;
    @Nullable String drawClip; float drawStart = -1f;
    float drawRate = 1f;
    int proneSwings; float proneLastP;
    // ── 进行中的攻击
    @Nullable AttackMove currentAttackMove;
    boolean attackCharging;
    boolean attackDriven;
    /**
     * Each entity owns its own pose buffers, so poses for different entities never share arrays.
     */
    final AnimPose poseBase = new AnimPose();
    final AnimPose poseOther = new AnimPose();
    final AnimPose poseSeam = new AnimPose();
    final AnimPose poseOut = new AnimPose();
    final AnimPose poseSprung = new AnimPose();
    final SecondaryMotion motion = new SecondaryMotion();
    final Inertializer inert = new Inertializer();
    int attackSerial;
    AnimPose shownPose;
    float appliedAt = -1f;
    public final AnimPose poseSmooth = new AnimPose();
    public boolean smoothGhost;
    boolean moving; float smoothAmount, amountAt = -1f;
    /**
     * lastRaw starts as NaN, and any numeric comparison with NaN is false until a real value is
     * stored.
     */
    float lastSwitch, swingAtSwitch, phaseOffset, lastRaw = Float.NaN; String lastRawGait = "";
    boolean wasAirborne; float airborneSince = -1f; double airStartY; boolean airJumped;
    /**
     * -1000 puts the initial jump tick far in the past.
     */
    int sceneIndex = -1; float sceneStart; double lastMotionY; int lastJumpTick = -1000;
    float lastJumpCalc = -1f, jumpTarget; boolean jumpFlip;
    long lastSeen;

    /// 切换基座;记下旧基座及其起点,供过渡混合。
    void switchTo(String next, float now, float swing) {
        // Calling again with the current base returns early, so blendStart is not reset and a
        // transition already in progress is not restarted.
        if (next.equals(base)) return;
        // The outgoing gait, base and start times must be saved before they are overwritten on the
        // next line.
        prevGait = gait; prev = base; prevStart = baseStart; prevSwingStart = baseSwingStart; blendStart = now;
        base = next; baseStart = now; baseSwingStart = swing;
    }

    /**
     * actionStart is reset only when the action name changes; repeating the same name keeps the
     * original start time.
     */
    void startAction(String name, float now) { if (!name.equals(action)) { action = name; actionStart = now; } }
    /**
     * Only the name is cleared; actionStart keeps its old value until the next startAction.
     */
    void clearAction() { action = ""; }

    // ── 程序化姿态缓存
    float procAt = -1f, procFwd, procPitch, procRoll, procDip, procDipVel; boolean procGround = true;
    float procFallSpeed;
    float stepPhase, stepRate;
    float stepAt = -1f; int stepJumpTick = -1000; float stepJumpTarget;
    String locoA = "", locoB = ""; float locoW, locoSpeed;

    // ── 受击/命中停帧
    float hitStopUntil = -1f, hitStopLast = -1f;
    final HitReaction hit = new HitReaction();
    float footDrop; float footAt = -1f;
    String dodgeClip = ""; float dodgeStart = -1f; float dodgeYaw;
    // ── 方向移动片段混合
    int locoDirN;
    /**
     * locoClips and locoWts are parallel four-slot arrays.
     */
    final String[] locoClips = new String[4]; final float[] locoWts = new float[4];
    float locoDir;
    boolean snapFrom;
    final AnimPose poseSnap = new AnimPose();
    float yawRateSm;
    float turnPhase, hipYaw, chestYaw; float turnAt = -1f;
}
