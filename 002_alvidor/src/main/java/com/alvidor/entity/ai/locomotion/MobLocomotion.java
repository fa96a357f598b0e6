package com.alvidor.entity.ai.locomotion;

import com.alvidor.entity.KenshiGroundNavigation;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.KenshiSteering;
import com.alvidor.util.LoadedChunks;

import java.util.Arrays;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Steering and movement arbitration for a mob.
 *
 * <p>A request with a clear straight line (checked via {@link KenshiSteering}, cached for a few
 * ticks) is driven directly through the move control. Everything else goes through the
 * navigator's path.
 */
public final class MobLocomotion {
    /** Look-ahead distance for the straight-line check. */
    private static final double STRAIGHT_CHECK = 20.0;

    /** Re-check cadence in ticks; between checks the cached verdict is reused. */
    private static final int STRAIGHT_RECHECK = 4;

    /** Re-issue a path when the target moved beyond this and the path is stale. */
    private static final double REPATH_SHIFT = 1.5;

    /**
     * Age limit in ticks for keeping a path. honestMove keeps the current path only while it is
     * younger than this and its target moved less than REPATH_SHIFT, compared squared (1.5² =
     * 2.25).
     */
    private static final int REPATH_MAX_AGE = 40;

    /**
     * Stuck detection: horizontal progress is sampled and, when a mob asked to go somewhere
     * makes none for {@link #STUCK_SAMPLES_LIMIT} consecutive samples, an honest path is forced.
     */
    private static final int STUCK_SAMPLE_INTERVAL = 6;

    /**
     * Samples are counted in calls to stalled(), not in ticks, and stalled() runs only on
     * straight-line applies. With 6 and 2, a stall is declared after roughly 12 such calls with
     * under 0.5 blocks of movement in each sample.
     */
    private static final int STUCK_SAMPLES_LIMIT = 2;

    /**
     * Compared squared against horizontal displacement per sample (0.25).
     */
    private static final double STUCK_MIN_MOVE = 0.5;

    /**
     * Window for forced path mode after a stall, a block repath or repathNow. isStuck() reports
     * true for the whole window.
     */
    private static final int FORCE_HONEST_TICKS = 100;

    /** How long a straight-line steer is renewed without a fresh request. */
    private static final int STEER_HOLD = 50;

    /**
     * Arrival radius for steer renewal, compared squared against horizontal distance only; height
     * is ignored.
     */
    private static final double STEER_ARRIVE = 0.5;

    /**
     * Block detection. A peaceful mover (patrol/idle/work) that keeps an order but makes no
     * closing progress on the same target is escalated: first a forced repath, then a sidestep
     * perpendicular to the target line, and finally it is marked as blocked.
     */
    private static final double BLOCK_PROGRESS = 1.5;
    /**
     * A target more than 4 blocks (16 squared) from the tracked block target counts as a new order
     * and restarts escalation.
     */
    private static final double BLOCK_RETARGET = 4.0;
    /**
     * Thresholds are in blockTicks, which grows once per tick() without progress. Stages only
     * advance in order: repath at 60, sidestep at 140, give up at 220.
     */
    private static final int BLOCK_REPATH = 60;
    private static final int BLOCK_SIDESTEP = 140;
    private static final int BLOCK_GIVE_UP = 220;
    /**
     * While a sidestep runs, apply() ignores orders of PATROL urgency or lower.
     */
    private static final int SIDESTEP_TICKS = 40;

    /** Speed caps for idle/work and patrol orders. */
    private static final double IDLE_SPEED_CAP = 0.85;
    private static final double PATROL_SPEED_CAP = 1.0;

    /**
     * Shared by all mobs. telemetry() reads these and resets them to zero.
     */
    private static long statStraight = 0L, statPath = 0L, statRepath = 0L, statStuck = 0L;

    /** Whole-world counters since the last read (see {@link #standTelemetry}). Indices: 0 direct,
     *  1 plan_cold, 2 re_path, 3 re_asks. */
    private static final long[] STAND = new long[4];

    private final KenshiMobBase owner;

    /** Consecutive path orders that could not be started. Reset on a successful path or a
     *  straight-line move. */
    private int unreachableStreak = 0;

    // --- urgency arbitration ---

    private int arbitTick = Integer.MIN_VALUE;
    /**
     * Null means no request has won yet during arbitTick.
     */
    private Urgency arbitUrgency = null;

    // --- claimed-control lock ---

    private Object lockedBy = null;

    // --- telemetry for the debug panel ---

    private Urgency lastMoveUrgency = Urgency.IDLE;
    /**
     * Starts far in the past so that isRunningNow() is false at first and trackBlocked treats the
     * mob as having no recent order.
     */
    private int lastMoveTick = -1000;

    // --- straight-line look-ahead cache ---

    private int straightCheckedAt = -1000;
    private boolean straightOk = false;
    /**
     * The cache key is the target x/z and the mob x/y/z. straightCheckedAt = -1000 forces a real
     * check on the first call.
     */
    private double straightTx, straightTz, straightMx, straightMy, straightMz;

    // --- live steering target, re-aimed every tick ---

    private MoveIntent steerIntent = null;
    private int steerIntentTick = -1000;

    // --- path mode ---

    private Vec3 pathTarget = null;
    private int pathOrderedAt = -1000;

    // --- blocked-orders detection (see class constants) ---

    private Vec3 lastTarget = null;
    private Vec3 blockTarget = null;
    /**
     * Anchor is the position at the last progress; blockBest is the horizontal distance to the
     * target at that moment.
     */
    private double blockAnchorX, blockAnchorZ, blockBest;
    private int blockTicks = 0;
    private int blockStage = 0; // 0 ok, 1 repath tried, 2 sidestepping, 3 quiet
    private Vec3 sidestepTo = null;
    private int sidestepUntil = 0;

    // --- stuck detection state ---

    private double stuckAnchorX = Double.NaN, stuckAnchorZ = Double.NaN;
    /**
     * Counts down once per stalled() call.
     */
    private int stuckSampleCd = STUCK_SAMPLE_INTERVAL;
    private int stuckSamples = 0;
    private int forceHonestUntil = 0;

    /** Doorway tracking — see {@link Doorway}. */
    private final Doorway doors;

    public MobLocomotion(KenshiMobBase owner) {
        this.owner = owner;
        this.doors = new Doorway(owner);
    }

    // ===== Public API =====

    public static void move(Mob mob, MoveIntent intent) {
        move(mob, intent, null);
    }

    /**
     * Moves a mob to the surface of the given column, without steering.
     */
    public static void moveToSurface(Mob mob, int x, int z, Urgency urgency, double speed) {
        // Target is the block centre (+0.5) at the heightmap height. Steering is off, so this
        // always goes through the navigator.
        int y = mob.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        move(mob, new MoveIntent(new Vec3(x + 0.5, y, z + 0.5), urgency, speed).withSteering(false));
    }

    /**
     * Moves a mob: mobs with a locomotion executor take the intent (with urgency arbitration);
     * other mobs are sent via their navigator to {@link MoveIntent#resolvedTarget()}.
     */
    public static void move(Mob mob, MoveIntent intent, @Nullable Object claimant) {
        // Kenshi mobs go through admission and arbitration. Other mobs skip both, and the claimant
        // is ignored for them.
        if (mob instanceof KenshiMobBase k) {
            k.locomotion.request(intent, claimant);
            return;
        }
        Vec3 t = intent.resolvedTarget();
        mob.m_21573_().m_26519_(t.f_82479_, t.f_82480_, t.f_82481_, intent.speedModifier());
    }

    public static void stop(Mob mob, Urgency urgency) {
        // For non-Kenshi mobs the urgency is ignored and the navigator is always stopped.
        if (mob instanceof KenshiMobBase k) {
            k.locomotion.hold(urgency);
        } else {
            mob.m_21573_().m_26573_();
        }
    }

    public static void follow(Mob mob, Entity target, Urgency urgency, double speed) {
        if (mob instanceof KenshiMobBase k) {
            // The target position is captured once, with no claimant, so this is refused while
            // another claimant holds the lock.
            k.locomotion.request(new MoveIntent(target.m_20182_(), urgency, speed));
            return;
        }
        mob.m_21573_().m_5624_(target, speed);
    }

    // ===== Instance API =====

    public void request(MoveIntent intent) {
        request(intent, null);
    }

    public void request(MoveIntent intent, @Nullable Object claimant) {
        // Admission runs before arbitration, so a refused claimant does not use up this tick's
        // arbitration slot. A WORK order dropped by Commute has still won arbitration, so later
        // requests this tick must beat it.
        if (!admitted(claimant)) return;
        if (!arbitrate(intent.urgency())) return;
        // WORK orders the commute logic decides to skip are dropped.
        if (intent.urgency() == Urgency.WORK && Commute.skip(owner, intent.targetPos())) return;
        apply(intent, false);
    }

    public void requestFace(Vec3 t) {
        owner.m_21563_().m_24946_(t.f_82479_, t.f_82480_, t.f_82481_);
    }

    public void requestFace(LivingEntity t) {
        owner.m_21563_().m_148051_(t);
    }

    public void hold() {
        hold(Urgency.IDLE, null);
    }

    public void hold(Urgency urgency) {
        hold(urgency, null);
    }

    public void hold(Urgency urgency, @Nullable Object claimant) {
        if (!admitted(claimant)) return;
        // A hold also takes part in arbitration, so a stronger move earlier in the same tick wins
        // over it.
        if (!arbitrate(urgency)) return;
        if (traversing()) return;
        owner.m_21573_().m_26573_();
        pathTarget = null;
        steerIntent = null;
        // Clearing lastTarget makes trackBlocked reset escalation on the next tick.
        lastTarget = null;
        // Points the move control at the mob's own position with zero speed.
        owner.m_21566_().m_6849_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), 0.0D);
    }

    public boolean isBusy() {
        return traversing() || lockedBy != null;
    }

    public void lock(Object claimant) {
        // Replaces any current holder without checking.
        lockedBy = claimant;
        steerIntent = null; // a stale straight-line chase must not drive past the claim
    }

    public void unlock(Object claimant) {
        // Identity comparison: an unlock from a claimant that does not hold the lock does nothing.
        if (lockedBy == claimant) {
            lockedBy = null;
            steerIntent = null;
        }
    }

    /** Whether block detection has given up on the current orders (see BLOCK_* constants). */
    public boolean isBlocked() {
        // Stays true until trackBlocked sees progress, a retarget, or one of its reset conditions.
        return blockStage >= 3;
    }

    /** Drops the current path and forces honest pathing so the next request re-paths. */
    public void repathNow() {
        pathTarget = null;
        // The stall counters are left as they are.
        forceHonestUntil = owner.f_19797_ + FORCE_HONEST_TICKS;
    }

    /** Consecutive path orders that could not be started. */
    public int unreachableTicks() {
        return unreachableStreak;
    }

    public boolean isStuck() {
        // Also true during a repathNow or block-repath window, not only after a stall.
        return owner.f_19797_ < forceHonestUntil;
    }

    /** True shortly after a move order of COMBAT urgency or higher. */
    public boolean isRunningNow() {
        // Depends on the declaration order of Urgency. The window is 10 ticks.
        return owner.f_19797_ - lastMoveTick <= 10 && lastMoveUrgency.ordinal() >= Urgency.COMBAT.ordinal();
    }

    /** Human-readable summary of the current movement state for debugging. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        if (traversing()) {
            sb.append("прыжок маршрута");
        } else if (lockedBy != null) {
            sb.append("захвачено: ").append(lockedBy.getClass().getSimpleName());
        } else if (steerIntent != null) {
            Vec3 t = steerIntent.resolvedTarget();
            // Locale.ROOT keeps the number formatting the same on every system locale.
            sb.append(String.format(Locale.ROOT, "прямой ход к %.0f %.0f %.0f", t.f_82479_, t.f_82480_, t.f_82481_));
        } else if (pathTarget != null) {
            sb.append(String.format(Locale.ROOT, "поиск пути к %.0f %.0f %.0f", pathTarget.f_82479_, pathTarget.f_82480_, pathTarget.f_82481_));
        } else {
            sb.append("стоит");
        }
        sb.append(", срочность ").append(lastMoveUrgency).append(" (").append(owner.f_19797_ - lastMoveTick).append(" тик назад)");
        if (unreachableStreak > 0) sb.append(", путь не строится ").append(unreachableStreak).append(" тик");
        if (isStuck()) sb.append(", ЗАСТРЯЛ — честный путь");
        return sb.toString();
    }

    /** Returns {straight, path, repath, stuck} request counts since the last read, and
     *  resets them. */
    public static long[] telemetry() {
        long[] out = {statStraight, statPath, statRepath, statStuck};
        statStuck = 0;
        statRepath = 0;
        statPath = 0;
        statStraight = 0;
        return out;
    }

    /** Whole-world counters since the last read: {direct, plan_cold, re_path, re_asks}; resets
     *  them. */
    public static long[] standTelemetry() {
        // Cloned before clearing so the returned values survive the reset.
        long[] out = STAND.clone();
        Arrays.fill(STAND, 0);
        return out;
    }

    // ===== Internals =====

    /** Single-writer check for the orders slot: refused while {@code m_21255_()} holds, or
     *  while another claimant holds the lock. */
    private boolean admitted(@Nullable Object claimant) {
        if (owner.m_21255_()) return false;
        return lockedBy == null || lockedBy == claimant;
    }

    /** Same-tick urgency arbitration: a later request this tick passes only if it beats the
     *  current winner. */
    private boolean arbitrate(Urgency urgency) {
        int now = owner.f_19797_;
        if (now != arbitTick) {
            arbitTick = now;
            arbitUrgency = null;
        }
        // The first request of a new tick always passes, because the winner was cleared above.
        if (arbitUrgency != null && !urgency.beats(arbitUrgency)) return false;
        arbitUrgency = urgency;
        return true;
    }

    /** Per-tick update: block tracking, doorways and renewal of the straight-line steer. */
    public void tick() {
        // Block tracking runs before the steer early-returns, so it also works in path mode and
        // with no steer.
        trackBlocked();
        doors.tick();
        if (steerIntent == null) return;
        if (owner.m_21255_()) {
            steerIntent = null;
            return;
        }
        int now = owner.f_19797_;
        // apply already ran this tick; renewing would steer twice.
        if (lastMoveTick == now) return; // a real move request landed this tick
        Vec3 t = steerIntent.resolvedTarget();
        double dx = t.f_82479_ - owner.m_20185_();
        double dz = t.f_82481_ - owner.m_20189_();
        if (now - steerIntentTick > STEER_HOLD || dx * dx + dz * dz < STEER_ARRIVE * STEER_ARRIVE
                || owner.isDown() || owner.isInDialog()) {
            steerIntent = null;
            return;
        }
        // Renewing skips the stats and keeps steerIntentTick, so a steer lapses STEER_HOLD ticks
        // after the last real request even while it is re-aimed every tick.
        apply(steerIntent, true); // re-aim; renew keeps the intent and its timer
    }

    private boolean traversing() {
        return owner.m_21573_() instanceof KenshiGroundNavigation kn && kn.isTraversing();
    }

    /** Detects a peaceful order that is not closing distance on its target and escalates:
     *  forced repath, then a sidestep, then giving up. */
    private void trackBlocked() {
        int now = owner.f_19797_;
        // Depends on Urgency order: every urgency up to PATROL counts as peaceful.
        boolean peaceful = lastMoveUrgency.ordinal() <= Urgency.PATROL.ordinal();
        if (!peaceful || lockedBy != null || lastTarget == null || now - lastMoveTick > STEER_HOLD
                || traversing()) {
            blockTicks = 0;
            blockStage = 0;
            blockTarget = null;
            return;
        }
        double tx = lastTarget.f_82479_ - owner.m_20185_();
        double tz = lastTarget.f_82481_ - owner.m_20189_();
        double dist = Math.sqrt(tx * tx + tz * tz);
        double ax = owner.m_20185_() - blockAnchorX;
        double az = owner.m_20189_() - blockAnchorZ;
        boolean retarget = blockTarget == null || blockTarget.m_82557_(lastTarget) > BLOCK_RETARGET * BLOCK_RETARGET;
        // Progress means any of: within 1.5 blocks of the target, a new target, moved more than
        // 1.5 blocks from the anchor, or closer than the best distance by more than 1.5. Example:
        // with a best of 10, a distance of 8.4 counts and 8.6 does not.
        boolean progress = dist < BLOCK_PROGRESS || retarget || ax * ax + az * az > BLOCK_PROGRESS * BLOCK_PROGRESS
                || dist < blockBest - BLOCK_PROGRESS;
        if (progress) {
            // The block target changes only on a retarget or on arrival, so small target drifts
            // add up against the original reference.
            if (retarget || dist < BLOCK_PROGRESS) blockTarget = lastTarget;
            blockAnchorX = owner.m_20185_();
            blockAnchorZ = owner.m_20189_();
            blockBest = dist;
            blockTicks = 0;
            blockStage = 0;
            return;
        }
        blockTicks++;
        if (blockStage == 0 && blockTicks >= BLOCK_REPATH) {
            blockStage = 1;
            forceHonestUntil = now + FORCE_HONEST_TICKS;
            pathTarget = null;
            statStuck++;
            STAND[3]++;
        } else if (blockStage == 1 && blockTicks >= BLOCK_SIDESTEP) {
            blockStage = 2;
            // When no side qualifies, the stage still moves to 2 and giving up follows at 220
            // without any sidestep.
            sidestepTo = sidestepPoint(lastTarget);
            if (sidestepTo != null) {
                sidestepUntil = now + SIDESTEP_TICKS;
                steerIntent = null;
                // Calls honestMove directly at speed 1.0, bypassing apply's speed caps and
                // arbitration. The steer is cleared so tick() does not re-aim over the sidestep.
                honestMove(sidestepTo, 1.0);
            }
        } else if (blockStage == 2 && blockTicks >= BLOCK_GIVE_UP) {
            blockStage = 3;
        }
    }

    /** A point 3 blocks to either side of the line toward {@code toward}, in a loaded column,
     *  with a collision shape below and none at feet level; null if neither side qualifies. */
    @Nullable
    private Vec3 sidestepPoint(Vec3 toward) {
        // The angle is in the x/z plane, so cos gives the x offset and sin the z offset below.
        double angle = Math.atan2(toward.f_82481_ - owner.m_20189_(), toward.f_82479_ - owner.m_20185_());
        Level level = owner.m_9236_();
        // Which side is tried first is random; the other side is tried second.
        int first = owner.m_217043_().m_188499_() ? 1 : -1;
        for (int k = 0; k < 2; k++) {
            double side = angle + (k == 0 ? first : -first) * (Math.PI / 2.0);
            int x = Mth.m_14107_(owner.m_20185_() + Math.cos(side) * 3.0);
            int z = Mth.m_14107_(owner.m_20189_() + Math.sin(side) * 3.0);
            if (!LoadedChunks.column(level, x, z)) continue;
            // The +0.01 keeps a mob standing exactly on a block top from landing in the block
            // below.
            BlockPos at = BlockPos.m_274561_(x, owner.m_20186_() + 0.01, z);
            if (!level.m_8055_(at.m_7495_()).m_60812_(level, at.m_7495_()).m_83281_()
                    && level.m_8055_(at).m_60812_(level, at).m_83281_()) {
                return Vec3.m_82539_(at);
            }
        }
        return null;
    }

    private void apply(MoveIntent intent, boolean renew) {
        // Recorded before the sidestep and traversal early-returns, so trackBlocked and
        // isRunningNow see the order even when it is not carried out.
        lastMoveUrgency = intent.urgency();
        lastMoveTick = owner.f_19797_;
        Vec3 target = intent.resolvedTarget();
        lastTarget = target;
        // A running sidestep has right of way over peaceful orders.
        if (owner.f_19797_ < sidestepUntil && intent.urgency().ordinal() <= Urgency.PATROL.ordinal()) {
            return;
        }
        // Orders at PATROL urgency or above may always jump; below that only when the intent allows it.
        boolean jumps = intent.allowGapJump() || intent.urgency().ordinal() >= Urgency.PATROL.ordinal();
        if (owner.m_21573_() instanceof KenshiGroundNavigation kn) {
            kn.setJumpsAllowed(jumps);
        }
        // Never interrupt a running traversal.
        if (traversing()) return;

        // Idle/work and patrol orders are speed-capped; higher urgencies keep their speed.
        double speed;
        switch (intent.urgency()) {
            // Example: a modifier of 1.2 at IDLE becomes 0.85.
            case IDLE, WORK -> speed = Math.min(intent.speedModifier(), IDLE_SPEED_CAP);
            case PATROL -> speed = Math.min(intent.speedModifier(), PATROL_SPEED_CAP);
            default -> speed = intent.speedModifier();
        }

        // Steering is skipped when the intent forbids it, while honest pathing is forced, and
        // in swim mode.
        boolean honest = !intent.allowSteering() || owner.f_19797_ < forceHonestUntil || owner.swimMode();
        if (!honest && straightClear(target)) {
            // A renewal does not count in the stats and does not restart the steer timer.
            if (!renew) {
                steerIntent = intent;
                steerIntentTick = owner.f_19797_;
                statStraight++;
                STAND[0]++;
            }
            unreachableStreak = 0;
            pathTarget = null;
            // The stall check is sampled only on this straight-line branch.
            if (stalled()) {
                // Asked but not moving: switch to honest pathing for a while.
                forceHonestUntil = owner.f_19797_ + FORCE_HONEST_TICKS;
                statStuck++;
                STAND[3]++;
            }
            // Drop any path and steer the move control directly toward the target.
            owner.m_21573_().m_26573_();
            // Aim at most 3 blocks ahead along the line to the target.
            double dx = target.f_82479_ - owner.m_20185_(), dz = target.f_82481_ - owner.m_20189_();
            double len = Math.sqrt(dx * dx + dz * dz);
            // Example: for a target 12 blocks away, k = 0.25 and the aim point is 3 blocks along
            // the line. Inside 3 blocks the aim is the target itself. Height stays at the mob's
            // own y.
            double k = len > 3.0 ? 3.0 / len : 1.0;
            owner.m_21566_().m_6849_(owner.m_20185_() + dx * k, owner.m_20186_(), owner.m_20189_() + dz * k, speed);
            return;
        }
        steerIntent = null;
        honestMove(target, speed);
    }

    /**
     * Path-based move. The current path is kept while it is unfinished, recent, and its target
     * has not shifted; otherwise a new path is created.
     */
    private void honestMove(Vec3 target, double speed) {
        PathNavigation nav = owner.m_21573_();
        boolean fresh = pathTarget != null && nav.m_26570_() != null && !nav.m_26571_()
                && pathTarget.m_82557_(target) < REPATH_SHIFT * REPATH_SHIFT
                && owner.f_19797_ - pathOrderedAt < REPATH_MAX_AGE;
        if (fresh) {
            nav.m_26517_(speed);
            return;
        }
        // Replacing an existing path also counts as a repath.
        if (pathTarget != null) {
            statRepath++;
            STAND[2]++;
        }
        statPath++;
        STAND[1]++;
        // No loaded target position means no path: the order counts as unreachable.
        BlockPos pos = loadedTargetToward(target);
        Path path = pos == null ? null : nav.m_7864_(pos, 0);
        if (nav.m_26536_(path, speed)) {
            unreachableStreak = 0;
            pathTarget = target;
            pathOrderedAt = owner.f_19797_;
            // A new path restarts stall sampling from scratch.
            stuckAnchorX = Double.NaN;
            stuckSamples = 0;
        } else {
            unreachableStreak++; // see unreachableTicks
            pathTarget = null;
        }
    }

    /** Straight-line check with a short cache: re-run only after a few ticks or when the target
     *  or the mob has moved noticeably. */
    private boolean straightClear(Vec3 target) {
        double mx = target.f_82479_ - straightTx, mz = target.f_82481_ - straightTz;
        double bx = owner.m_20185_() - straightMx, by = owner.m_20186_() - straightMy, bz = owner.m_20189_() - straightMz;
        // The check is re-run after 4 ticks, when the target moved more than 1 block horizontally,
        // or when the mob moved more than 0.5 horizontally or vertically. The target's height is
        // not part of the key.
        if (owner.f_19797_ - straightCheckedAt >= STRAIGHT_RECHECK
                || mx * mx + mz * mz > 1.0 || bx * bx + bz * bz > 0.25 || Math.abs(by) > 0.5) {
            straightCheckedAt = owner.f_19797_;
            straightTx = target.f_82479_;
            straightTz = target.f_82481_;
            straightMx = owner.m_20185_();
            straightMy = owner.m_20186_();
            straightMz = owner.m_20189_();
            straightOk = KenshiSteering.straightClear(owner, target, STRAIGHT_CHECK);
        }
        return straightOk;
    }

    /** Horizontal progress sample. Returns true when this mob has not moved for
     *  STUCK_SAMPLES_LIMIT consecutive samples. */
    private boolean stalled() {
        if (Double.isNaN(stuckAnchorX)) {
            stuckAnchorX = owner.m_20185_();
            stuckAnchorZ = owner.m_20189_();
            return false;
        }
        if (--stuckSampleCd > 0) return false;
        stuckSampleCd = STUCK_SAMPLE_INTERVAL;
        double dx = owner.m_20185_() - stuckAnchorX;
        double dz = owner.m_20189_() - stuckAnchorZ;
        stuckAnchorX = owner.m_20185_();
        stuckAnchorZ = owner.m_20189_();
        if (dx * dx + dz * dz >= STUCK_MIN_MOVE * STUCK_MIN_MOVE) {
            stuckSamples = 0;
            return false;
        }
        return ++stuckSamples >= STUCK_SAMPLES_LIMIT;
    }

    /** Block position to path to; the ground navigation may substitute a loaded position, or
     *  return null. */
    @Nullable
    private BlockPos loadedTargetToward(Vec3 target) {
        BlockPos exact = BlockPos.m_274561_(target.f_82479_, target.f_82480_, target.f_82481_);
        return owner.m_21573_() instanceof KenshiGroundNavigation kn ? kn.loadedTargetToward(exact) : exact;
    }

}
