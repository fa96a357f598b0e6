package com.alvidor.entity.ai.locomotion;

import com.alvidor.entity.KenshiGroundNavigation;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.KenshiSteering;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * The single gate a mob's movement passes through. Goals declare what they want
 * ({@link #request} / {@link #hold}) with an {@link Urgency}, and this class:
 * <ol>
 *   <li>resolves one winner per tick (the highest-urgency claimant wins),</li>
 *   <li>prefers a short clear step from {@link KenshiSteering} over pathfinding and falls
 *       back to the navigator when no clear step exists or the mob is stuck,</li>
 *   <li>performs the gap-jump run-up, launch and flight as a committed action.</li>
 * </ol>
 */
public final class MobLocomotion {

    /** Steering probe range and the distance the move target is placed along it. */
    private static final double STEER_LOOKAHEAD = 1.5;
    /**
     * Multiplier on the steering step's x and z when placing the move target ahead of the mob.
     */
    private static final double STEER_MULT = 2.0;
    /** How often the gap lookahead runs (ticks). */
    private static final int LOOKAHEAD_SCAN_INTERVAL = 5;
    /** Lookahead cap (blocks). */
    private static final int LOOKAHEAD_MAX_GAP = 8;
    /** How far past the far rim we must land. */
    private static final double LANDING_MARGIN = 0.6;
    private static final int RUNUP_MIN_DISTANCE = 3;
    /** Abort a run-up that hasn't launched within this many ticks. */
    private static final int RUNUP_ABORT_TICKS = 20;

    // Jump trajectory constants.
    private static final double GRAVITY = 0.08;
    /**
     * Launch vertical velocity; each tick GRAVITY is subtracted and the result is scaled by
     * Y_DECAY.
     */
    private static final double JUMP_VY = 0.42;
    private static final double Y_DECAY = 0.98;
    /**
     * Horizontal velocity is scaled by this every airborne tick, so distance covered is a
     * geometric sum.
     */
    private static final double AIR_DRAG = 0.91;

    /** Flight ticks and summed horizontal drag per landing height band (dy -1, 0, +1). */
    private static final int[] FLIGHT_TICKS_BY_DY = new int[3];
    private static final double[] SUM_DECAY_BY_DY = new double[3];

    static {
        // Tables are indexed dy + 1. Worked values: flight ticks are 14 for dy -1, 12 for dy 0 and
        // 9 for dy +1.
        for (int dy = -1; dy <= 1; dy++) {
            int ticks = simulateFlightTicks(dy);
            FLIGHT_TICKS_BY_DY[dy + 1] = ticks;
            SUM_DECAY_BY_DY[dy + 1] = sumDecay(ticks);
        }
    }

    private final KenshiMobBase owner;

    /** Flight time until the jump comes back down to relative height {@code dyLand}
     *  (capped at 40 ticks). */
    private static int simulateFlightTicks(int dyLand) {
        double y = 0.0;
        double vy = JUMP_VY;
        boolean passedApex = false;
        // The height is tested only after the apex, so the start at y = 0 never counts as a
        // landing. If the arc never reaches dyLand, the result is 40.
        for (int i = 1; i <= 40; i++) {
            y += vy;
            vy = (vy - GRAVITY) * Y_DECAY;
            if (vy < 0.0) {
                passedApex = true;
            }
            if (passedApex && y <= dyLand) {
                return i;
            }
        }
        return 40;
    }

    /** Total horizontal distance factor covered over {@code n} ticks of air drag. */
    private static double sumDecay(int n) {
        double sum = 0.0;
        double dv = 1.0;
        // Sums 1 + 0.91 + ... + 0.91^(n-1). For n = 12 this is about 7.53, so a launch speed v
        // travels about 7.53 v blocks.
        for (int i = 0; i < n; i++) {
            sum += dv;
            dv *= AIR_DRAG;
        }
        return sum;
    }

    /** Consecutive failed path attempts toward the target. */
    private int unreachableStreak = 0;

    /** Arbitration state, reset each tick. */
    private int arbitTick = Integer.MIN_VALUE;
    private Urgency arbitUrgency = null;

    /** Stuck-recovery: while steering, position is sampled every {@link #STUCK_SAMPLE_INTERVAL}
     *  ticks; if the mob barely moved for enough samples, plain pathfinding is forced for a
     *  while. */
    private static final int STUCK_SAMPLE_INTERVAL = 6;
    private static final int STUCK_SAMPLES_LIMIT = 2;
    private static final double STUCK_MIN_MOVE = 0.5;
    private static final int FORCE_HONEST_TICKS = 100;

    private double stuckAnchorX = Double.NaN;
    private double stuckAnchorZ = Double.NaN;
    private int stuckSampleCd = STUCK_SAMPLE_INTERVAL;
    private int stuckSamples = 0;
    /**
     * Compared against the owner's tick counter; while that counter is below this value, steering
     * is skipped.
     */
    private int forceHonestUntil = 0;

    /** True while stuck-recovery is forcing plain pathfinding instead of steering. */
    public boolean isStuck() {
        return owner.f_19797_ < forceHonestUntil;
    }

    /** Exclusive lock: while set, only requests from the same claimant are admitted. */
    private Object lockedBy = null;
    public void lock(Object claimant) {
        // Locking with null is the same as unlocking. A later lock replaces the current holder
        // without any check.
        this.lockedBy = claimant;
    }
    public void unlock(Object claimant) {
        // An unlock from any other claimant is ignored.
        if (this.lockedBy == claimant) {
            this.lockedBy = null;
        }
    }

    /** Run-up jump state. {@code committing} = running up to the edge; {@code jumpDir} =
     *  captured gap direction. */
    private boolean committing = false;
    private Vec3 jumpDir = null;
    private double jumpRequiredSpeed = 0.0;
    private int jumpTicks = 0;
    private int jumpFlightTicks = 0;
    private int lookaheadCd = 0;
    /** Flight phase: -1 = normal, else >=0 tick count into the leap. */
    private int flightTicks = -1;

    /** Speed modifier caps for the slow urgencies. */
    private static final double IDLE_SPEED_CAP = 0.85;
    private static final double PATROL_SPEED_CAP = 1.0;

    public MobLocomotion(KenshiMobBase owner) {
        this.owner = owner;
    }

    // ------------------------------------------------------------------ public API

    /** Request movement without a claimant id; dropped while any lock is held. */
    public void request(MoveIntent intent) {
        request(intent, null);
    }

    /** Request movement under {@code claimant}. If a different claimant holds
     *  {@link #lock(Object)}, the request is dropped. */
    public void request(MoveIntent intent, Object claimant) {
        if (!admitted(claimant)) return;
        if (!arbitrate(intent.urgency())) return;
        apply(intent);
    }

    /** Face a location without moving. */
    public void requestFace(Vec3 lookTarget) {
        owner.m_21563_().m_24946_(lookTarget.f_82479_, lookTarget.f_82480_, lookTarget.f_82481_);
    }

    /** Face a live entity without moving. */
    public void requestFace(LivingEntity lookTarget) {
        owner.m_21563_().m_148051_(lookTarget);
    }

    /** Freeze movement this tick. Clears any path and zeroes the MoveControl so the mob
     *  doesn't drift. */
    public void hold() { hold(Urgency.IDLE, null); }

    public void hold(Urgency urgency) { hold(urgency, null); }

    /** Freeze movement this tick, but only if {@code urgency} wins arbitration and the
     *  claimant is admitted. A run-up in progress is cancelled; a leap in flight is not. */
    public void hold(Urgency urgency, Object claimant) {
        if (!admitted(claimant)) return;
        if (!arbitrate(urgency)) return;
        // A hold during flight still consumes this tick's arbitration, but it does not advance the
        // flight.
        if (flightTicks >= 0) return; // never zero a leap in flight — it resolves on landing
        committing = false;
        owner.m_21573_().m_26573_();
        owner.m_21566_().m_6849_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), 0.0);
    }

    /** True while a run-up, a leap or a lock holds the controller. */
    public boolean isBusy() {
        return committing || flightTicks >= 0 || lockedBy != null;
    }

    public int unreachableTicks() {
        return unreachableStreak;
    }

    /** A player hitting the mob bumps the unreachable streak by a fixed amount. */
    public void punishByPlayerHit() {
        // Repeated hits add up with no cap.
        unreachableStreak += 100;
    }

    // Cumulative gap-jump telemetry, read and reset by telemetry().
    private static long statScans, statCommits, statJumps, statAborts;

    /** Read the jump telemetry since the last call and zero it. Order: {scans, commits, jumps, aborts}. */
    public static long[] telemetry() {
        long[] t = {statScans, statCommits, statJumps, statAborts};
        statScans = statCommits = statJumps = statAborts = 0;
        return t;
    }

    /** Admission gate (see {@link #lock}). An unlocked controller admits everyone. */
    private boolean admitted(Object claimant) {
        // A null claimant is admitted only while unlocked.
        return lockedBy == null || lockedBy == claimant;
    }

    /** One arbiter per tick: a call only wins if its urgency is ≥ the best seen so far this
     *  tick (ties go to the later caller). */
    private boolean arbitrate(Urgency urgency) {
        int t = owner.f_19797_;
        // The first call on a new tick discards the previous tick's winner. A later, stronger call
        // in the same tick still applies on top of an earlier one.
        if (t != arbitTick) {
            arbitTick = t;
            arbitUrgency = null;
        }
        if (arbitUrgency != null && !urgency.beats(arbitUrgency)) {
            return false;
        }
        arbitUrgency = urgency;
        return true;
    }

    // Urgency of the last applied move intent and the tick it ran.
    private Urgency lastMoveUrgency = Urgency.IDLE;
    /**
     * Starting far in the past keeps isRunningNow false until a real move is recorded.
     */
    private int lastMoveTick = -1000;

    /** True if a move at COMBAT urgency or above was applied within the last 10 ticks. */
    public boolean isRunningNow() {
        return owner.f_19797_ - lastMoveTick <= 10
                && lastMoveUrgency.ordinal() >= Urgency.COMBAT.ordinal();
    }

    private void apply(MoveIntent intent) {
        // Flight and run-up take every winning request regardless of its target, and they do not
        // update the last-move record.
        if (flightTicks >= 0) {
            tickFlight();
            return;
        }
        if (committing) {
            tickRunUp(intent);
            return;
        }
        lastMoveUrgency = intent.urgency();
        lastMoveTick = owner.f_19797_;

        Vec3 target = intent.resolvedTarget();
        // Gap lookahead runs when the intent allows gap jumps or its urgency is PATROL or
        // higher, once every LOOKAHEAD_SCAN_INTERVAL ticks.
        boolean consented = intent.allowGapJump() || intent.urgency().ordinal() >= Urgency.PATROL.ordinal();
        // The counter starts at 0, so the first consented move scans at once. It only counts down
        // on consented moves.
        if (consented && --lookaheadCd <= 0) {
            lookaheadCd = LOOKAHEAD_SCAN_INTERVAL;
            if (scanForGap(target.f_82479_, target.f_82481_)) {
                return; // committed leap owns motion now
            }
        }

        steerOrPath(target, capSpeed(intent), intent.allowSteering());
    }

    private void steerOrPath(Vec3 target, double speed, boolean allowSteering) {
        // Stuck recovery and swim mode force plain pathfinding.
        boolean forceHonest = owner.f_19797_ < forceHonestUntil || owner.swimMode();
        // A null step also means "no clear step". Either way the move falls through to
        // pathfinding.
        Vec3 step = allowSteering && !forceHonest
                ? KenshiSteering.clearDirToward(owner, target.f_82479_, target.f_82481_, STEER_LOOKAHEAD) : null;
        if (step != null) {
            unreachableStreak = 0;
            // The watchdog only samples while steering, so time spent pathing never counts as
            // stalled.
            if (stuckCheckStalled()) {
                // Steering isn't moving the mob: path instead for a while.
                forceHonestUntil = owner.f_19797_ + FORCE_HONEST_TICKS;
                stuckSamples = 0;
                // The stuck sample count restarts, but the anchor is kept. The forced window lasts
                // FORCE_HONEST_TICKS, so 100 ticks.
                owner.m_21573_().m_26536_(pathToExact(target), speed);
            } else {
                // Steer a short step along the clear direction, with navigation stopped.
                owner.m_21573_().m_26573_();
                owner.m_21566_().m_6849_(owner.m_20185_() + step.f_82479_ * STEER_MULT,
                        owner.m_20186_(),
                        owner.m_20189_() + step.f_82481_ * STEER_MULT, speed);
            }
        } else if (owner.m_21573_().m_26536_(pathToExact(target), speed)) {
            unreachableStreak = 0;
            // Clearing the anchor makes the next steering call reseed it rather than measure drift
            // across a pathing stretch.
            stuckAnchorX = Double.NaN; // restart stuck sampling next time steering is used
            stuckSamples = 0;
        } else {
            // Grows on every failed attempt; any steer step or successful path resets it to 0.
            unreachableStreak++;
        }
    }

    /** Advance the stuck watchdog one tick: true once position drift over
     *  {@link #STUCK_SAMPLE_INTERVAL} ticks stayed below {@link #STUCK_MIN_MOVE} for
     *  {@link #STUCK_SAMPLES_LIMIT} consecutive samples. */
    private boolean stuckCheckStalled() {
        // The first call after a reset only records the anchor.
        if (Double.isNaN(stuckAnchorX)) {
            stuckAnchorX = owner.m_20185_();
            stuckAnchorZ = owner.m_20189_();
            return false;
        }
        if (--stuckSampleCd > 0) {
            return false;
        }
        stuckSampleCd = STUCK_SAMPLE_INTERVAL;
        double dx = owner.m_20185_() - stuckAnchorX;
        double dz = owner.m_20189_() - stuckAnchorZ;
        stuckAnchorX = owner.m_20185_();
        stuckAnchorZ = owner.m_20189_();
        // Squared distances are compared, so the threshold is 0.25. Two consecutive 6-tick samples
        // under 0.5 blocks, roughly 12 ticks, trip the watchdog.
        if (dx * dx + dz * dz < STUCK_MIN_MOVE * STUCK_MIN_MOVE) {
            return ++stuckSamples >= STUCK_SAMPLES_LIMIT;
        }
        stuckSamples = 0;
        return false;
    }

    /** Path to the target block (or the loaded block toward it); null if there is none. */
    private Path pathToExact(Vec3 target) {
        BlockPos pos = loadedTargetToward(target);
        if (pos == null) {
            return null;
        }
        return owner.m_21573_().m_7864_(pos, 0);
    }

    @Nullable
    private BlockPos loadedTargetToward(Vec3 target) {
        // Pathing goes to the loaded block toward the target when the navigator is
        // KenshiGroundNavigation. A null there means no path.
        BlockPos exact = BlockPos.m_274561_(target.f_82479_, target.f_82480_, target.f_82481_);
        return owner.m_21573_() instanceof KenshiGroundNavigation ground
                ? ground.loadedTargetToward(exact) : exact;
    }

    /** Gap lookahead. Returns true when it committed to a run-up (this tick's motion
     *  belongs to the jump). */
    private boolean scanForGap(double tx, double tz) {
        statScans++;
        KenshiSteering.GapAhead gap = KenshiSteering.scanGapAhead(owner, tx, tz, LOOKAHEAD_MAX_GAP);
        if (gap == null) return false;
        // Wider gaps need room for a run-up before the edge.
        if (gap.edgeDistance() < runUpFor(gap.width())) return false;

        committing = true;
        jumpDir = gap.dir();
        // Clamped because only the three precomputed height bands exist; a 3-block drop uses the
        // dy -1 timing.
        int dy = Math.max(-1, Math.min(1, gap.landingDy()));
        jumpFlightTicks = FLIGHT_TICKS_BY_DY[dy + 1];
        // Example: a 2-wide gap landing level needs (2 + 0.6) / 7.53, about 0.345 blocks per tick.
        jumpRequiredSpeed = (gap.width() + LANDING_MARGIN) / SUM_DECAY_BY_DY[dy + 1];
        jumpTicks = 0;
        statCommits++;
        // Owner's gap-jump window covers the run-up.
        owner.gapJumpUntil = owner.f_19797_ + RUNUP_ABORT_TICKS + 5;
        return true;
    }

    /** Run-up distance needed for a gap width; narrow gaps jump from standing. */
    private static int runUpFor(int gapWidth) {
        // Width 1 jumps from any distance; width 2 needs the edge at least 2 blocks away; width 3
        // or more needs 3.
        if (gapWidth <= 1) return 0;
        if (gapWidth == 2) return 2;
        return 3;
    }

    /** Run up to the edge; launch when grounded at the edge. */
    private void tickRunUp(MoveIntent intent) {
        jumpTicks++;
        Vec3 target = intent.resolvedTarget();
        Vec3 wantDir = new Vec3(target.f_82479_ - owner.m_20185_(), 0.0, target.f_82481_ - owner.m_20189_());
        // The target's direction must still agree with the captured jump direction (dot product
        // above 0.5). A target within 0.001 blocks horizontally also aborts.
        boolean stillValid = wantDir.m_82556_() > 1.0e-6 && jumpDir.m_82526_(wantDir.m_82541_()) > 0.5;
        // The collision flag is ignored for the first 3 ticks so the run-up can get moving.
        boolean wallBlocked = owner.f_19862_ && jumpTicks > 3;

        if (!stillValid || wallBlocked || jumpTicks > RUNUP_ABORT_TICKS) {
            statAborts++;
            committing = false;
            jumpDir = null;
            owner.m_6858_(false);
            // After an abort, this tick still moves normally instead of stalling.
            steerOrPath(target, intent.speedModifier(), intent.allowSteering());
            return;
        }

        owner.m_21573_().m_26573_();
        owner.m_6858_(true);
        // Aims 3 blocks ahead along the gap direction at speed 1.3, with navigation stopped so it
        // can't redirect.
        owner.m_21566_().m_6849_(owner.m_20185_() + jumpDir.f_82479_ * 3.0,
                owner.m_20186_(),
                owner.m_20189_() + jumpDir.f_82481_ * 3.0, 1.3);

        // Re-affirm each tick while the run-up lasts.
        owner.gapJumpUntil = owner.f_19797_ + 6;
        boolean atTrigger = owner.m_20096_() && nearEdge();
        boolean fastEnough = owner.m_20184_().m_165924_() >= jumpRequiredSpeed;
        if (atTrigger) {
            owner.gapJumpUntil = owner.f_19797_ + jumpFlightTicks + 5;
            // Converts radians to degrees and faces the body along the jump direction before
            // launching.
            owner.m_146922_((float)(Mth.m_14136_(jumpDir.f_82481_, jumpDir.f_82479_) * 57.2957763671875) - 90.0f);
            owner.m_5618_(owner.m_146908_());
            owner.m_21569_().m_24901_();
            statJumps++;

            committing = false;
            jumpDir = null;
            // Flight only advances when a later request reaches apply.
            flightTicks = 0; // flight phase starts next tick
        }
    }

    /** Flight phase: ends on landing or after the expected flight time plus slack. */
    private void tickFlight() {
        flightTicks++;
        // Gives up after the expected flight time plus 15 ticks, for example 27 for a level
        // landing.
        if (owner.m_20096_() || flightTicks > jumpFlightTicks + 15) {
            flightTicks = -1;
            owner.m_6858_(false);
        }
    }

    /** True when the block just ahead below the feet has no collision shape. */
    private boolean nearEdge() {
        Level level = owner.m_9236_();
        // Tests the block 0.8 ahead and just below foot level, meaning the floor the next step
        // would land on.
        BlockPos ahead = BlockPos.m_274561_(
                owner.m_20185_() + jumpDir.f_82479_ * 0.8,
                owner.m_20186_() - 0.1,
                owner.m_20189_() + jumpDir.f_82481_ * 0.8);
        return level.m_8055_(ahead).m_60812_(level, ahead).m_83281_();
    }

    private double capSpeed(MoveIntent intent) {
        double cap;
        switch (intent.urgency()) {
            // IDLE and WORK are capped at 0.85 and PATROL at 1.0; COMBAT and DIRECTOR are never
            // capped. Example: 1.2 at PATROL gives 1.0.
            case IDLE, WORK -> cap = IDLE_SPEED_CAP;
            case PATROL -> cap = PATROL_SPEED_CAP;
            default -> cap = intent.speedModifier();
        }
        return Math.min(intent.speedModifier(), cap);
    }
}
