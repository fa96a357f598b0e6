package com.alvidor.entity;

import com.alvidor.entity.ai.path.KPathFinder;
import com.alvidor.entity.ai.path.KenshiNodeEvaluator;
import com.alvidor.entity.ai.path.MoveProfile;
import com.alvidor.entity.ai.path.MoveRunner;
import com.alvidor.entity.ai.path.Scaffold;
import com.alvidor.nav.FarLeg;
import com.alvidor.nav.NavMap;
import com.alvidor.util.LoadedChunks;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;

/**
 * Ground navigation for Kenshi mobs. Targets in unloaded chunks are clipped to
 * the loaded border on the mob's side, far destinations are walked leg by leg,
 * searches run on a worker when {@link AsyncNav} is enabled and are cut to the
 * loaded chunks, and a per-tick budget bounds how many searches run at once.
 */
public final class KenshiGroundNavigation extends GroundPathNavigation {
    public static final float MAX_SEARCH_RADIUS = 160F;
    /** Node-budget multiplier of a deep retry. */
    private static final float DEEP_MULT = 10.0F;
    /** Minimum ticks between two deep retries of one mob. */
    private static final int DEEP_COOLDOWN = 100;

    private static int tickUsed;

    /**
     * Per-tick reset. Updates the adaptive budgets below from the smoothed
     * number of search requests per tick.
     */
    public static void newTick() {
        // Moving average with weight 0.02 per tick: a single tick of 100 requests from an average
        // of 20 raises it to 21.6.
        avgDemand = avgDemand * 0.98F + lastTickReq * 0.02F;
        // Budget is 90% of the average, held between 20 and 60. An average of 20 gives 20 and a
        // combat cap of 40; an average of 50 gives 45 and a combat cap of 80.
        budgetNow = (int) Mth.m_14036_(avgDemand * 0.9F, 20.0F, 60.0F);
        combatCapNow = Math.min(80, budgetNow * 2);
        lastTickReq = 0;
        tickUsed = 0;
        probeUsed = 0;
    }
    private static long statPaths;
    private static long statDeep;
    private static long statDenied;
    private static long statUnloaded;

    /** Searches skipped by failure backoff since last read (telemetry). */
    private static long statBackoff;

    public static long backoffTelemetry() {
        // Read and cleared together, so each read covers only the interval since the previous one.
        long v = statBackoff;
        statBackoff = 0;
        return v;
    }

    /**
     * Per-tick search budget, from an exponential moving average of the search
     * requests per tick. Mobs with a target get up to twice the budget.
     */
    private static float avgDemand = 20.0F;
    private static int lastTickReq;
    /**
     * These starting values hold only until the first newTick recomputes them.
     */
    private static int budgetNow = 25;
    private static int combatCapNow = 50;

    /**
     * Per-tick budget for exact reachability probes: a probe costs 2, its deep
     * retry 10 more.
     */
    private static final int PROBE_BUDGET = 24;
    private static int probeUsed;

    /** {paths, deepRetries, denied, unloadedSeen}, reset on read. */
    public static long[] telemetry() {
        long[] out = {
                statPaths, statDeep, statDenied, statUnloaded
        };
        // Counters are cleared on each read, so each read covers only the interval since the
        // previous one.
        statUnloaded = statDenied = statDeep = statPaths = 0;
        return out;
    }

    /**
     * Whether a target block lies inside a loaded chunk. Delegates to
     * {@link LoadedChunks}.
     */
    public static boolean targetLoaded(Level level, BlockPos pos) {
        return LoadedChunks.block(level, pos);
    }

    /** Search range multiplier set by the owner; never below 1. */
    private float baseMult = 1.0F;
    /** Last time this captain performed a deep retry; retries are throttled. */
    private long lastDeep = Long.MIN_VALUE / 2;

    /** This captain's search running on a worker, at most one at a time. */
    private AsyncNav.Task navTask;

    /** Owning mob when it is a {@link KenshiMobBase}, else null. */
    @Nullable
    private final KenshiMobBase self;
    private Set<BlockPos> failTargets;
    private long failUntil;
    private int failBackoff;
    
    private AsyncNav.Task probeTask;
    
    private boolean probing;
    private BlockPos probeRequestPos;
    private double lastMoveSpeed = 1.0;

    @Nullable
    public final MoveRunner runner;

    public KenshiGroundNavigation(Mob mob, Level level) {
        super(mob, level);
        this.self = (mob instanceof KenshiMobBase k) ? k : null;
        this.runner = (this.self != null) ? new MoveRunner(this.self) : null;
        this.m_26477_(true);
        this.m_148214_(true);
        this.m_7008_(true);
    }

    @Override
    protected PathFinder m_5532_(int maxVisitedNodes) {
        KenshiNodeEvaluator eval = new KenshiNodeEvaluator();
        eval.m_77351_(true);
        // Kept in the base field so syncProfile can update this evaluator before each search.
        this.f_26508_ = eval;
        return new KPathFinder(eval, maxVisitedNodes);
    }

    public boolean searching() { return navTask != null; }

    /** Cell-to-cell walking with jump resolution is driven by {@link #runner}. */
    public boolean isTraversing() { return runner != null && runner.busy(); }

    /** The mob this navigation serves: the owner, else the owner's controlling passenger. */
    @Nullable
    private KenshiMobBase brain() {
        if (this.self != null) return this.self;
        // A mount that is not itself a Kenshi mob takes its decisions from its controlling
        // passenger.
        if (this.f_26494_.m_6688_() instanceof KenshiMobBase k) return k;
        return null;
    }
    
    private static final float SETTLED_BUILD_COST = 25F;
    private boolean jumpsAllowed = true;

    public void setJumpsAllowed(boolean v) { this.jumpsAllowed = v; }

    public MoveProfile profile() {
        if (this.self == null) return MoveProfile.walkOnly(this.f_26494_);
        // Jumping is off for a passenger, while wall-walking, while carried, when down, or when
        // disabled by the owner. Any of these falls back to a walk-only profile.
        boolean canJump = this.jumpsAllowed && !this.self.m_20159_() && !this.self.isOnWallWalk()
                && this.self.getCarrierId() < 0 && !this.self.isDown();
        if (!canJump) return MoveProfile.walkOnly(this.self);

        // Scaffold blocks count only where building is allowed at the mob's feet. Settled building
        // costs 25 per block instead of 1.
        int scaffold = Scaffold.mayBuildAt(this.self, this.self.m_20183_()) ? Scaffold.count(this.self) : 0;
        float sc = (scaffold > 0 && Scaffold.settled(this.self)) ? SETTLED_BUILD_COST : 1F;
        return MoveProfile.of(this.self, scaffold, sc);
    }

    @Override
    public void m_26529_(float multiplier) {
        // Values below 1 are raised to 1. Deep retries scale from this value and restore it
        // afterwards.
        this.baseMult = Math.max(1.0F, multiplier);
        super.m_26529_(this.baseMult);
    }

    /**
     * Far-destination layer: splits a far order into legs and issues the next
     * leg as each one ends.
     */
    private final FarLeg far = new FarLeg();
    @Nullable private BlockPos farGoal;
    private static final double PREFETCH = 10.0;
    /** Set while {@link #chainFar} issues its next leg, so the carried goal is not dropped mid-chain. */
    private boolean chaining;
    /** The leg cell the captain is currently walking (null off-chain). */
    @Nullable private BlockPos lastLeg;

    /**
     * The next hop toward {@code asked}: the order itself when this nav isn't
     * far-traveling, else the far leg. A fresh request restarts the far goal;
     * probes are never redirected.
     */
    private BlockPos farLeg(BlockPos asked) {
        if (this.probing) return asked;
        if (FarLeg.SHADOW) { this.far.shadow(this.f_26494_, asked); return asked; }
        if (!FarLeg.USE) return asked;
        // While chainFar issues a leg, the far goal it carries is kept instead of being re-decided
        // from this request.
        if (!this.chaining) this.farGoal = this.far.wants(this.f_26494_, asked) ? asked.m_7949_() : null;
        if (this.farGoal == null) return asked;
        BlockPos leg = this.far.leg(this.f_26494_, asked, priorityRequest());
        this.lastLeg = leg;
        return (leg != null) ? leg : asked;
    }

    /** Whether this request gets priority: siege orders and mobs with a target. */
    private boolean priorityRequest() {
        KenshiMobBase b = brain();
        return ((b != null && (b.siege().moveToId() >= 0 || b.siege().holdPos() != null))
                || this.f_26494_.m_5448_() != null
                || (b != null && b.m_5448_() != null));
    }

    /**
     * Pull the next far-leg path when the current one ends, with no search in
     * flight.
     */
    private void chainFar() {
        if (this.farGoal == null || this.navTask != null || !this.m_7632_()) return;
        // Chain only once the current leg is essentially done: its path ends near
        // the last leg and the mob is within 10 blocks of the path's end.
        if (this.f_26496_ != null && !this.f_26496_.m_77392_()) {
            net.minecraft.world.level.pathfinder.Node end = this.f_26496_.m_77395_();
            // 16.0 is 4 blocks squared and 100.0 is 10 blocks squared. Chaining waits while the
            // path ends away from the leg or the mob is still far from its end.
            if (end == null || this.lastLeg == null || this.f_26496_.m_77406_() == null
                    || this.f_26496_.m_77406_().m_123331_(this.lastLeg) > 16.0
                    || this.f_26494_.m_20275_(end.f_77271_ + 0.5, end.f_77272_, end.f_77273_ + 0.5) > 100.0) return;
        }
        this.chaining = true;
        try {
            BlockPos g = this.farGoal;
            // Drop the far goal once FarLeg no longer wants it; this leg is still issued.
            if (!this.far.wants(this.f_26494_, g)) this.farGoal = null;
            net.minecraft.world.level.pathfinder.Path np = this.m_7864_(g, 1);
            if (np != null && np != this.f_26496_) super.m_26536_(np, this.lastMoveSpeed);
        } finally {
            this.chaining = false;
        }
    }

    /** Whether the path ends within 4 blocks of the current leg. */
    private boolean legOf(net.minecraft.world.level.pathfinder.Path p) {
        return this.lastLeg != null && p.m_77406_() != null
                && p.m_77406_().m_123331_(this.lastLeg) <= 16.0;
    }

    /** The far destination currently being reached (null when not far-traveling). */
    @Nullable
    public BlockPos farGoal() { return this.farGoal; }

    /** One-line far-travel state for debugging: far goal, leg, path progress, search. */
    public String debugFar() {
        net.minecraft.world.level.pathfinder.Path p = this.f_26496_;
        return "цель " + (this.farGoal == null ? "-" : this.farGoal.m_123344_())
                + ", " + this.far.debug(this.f_26494_)
                + ", кусок " + (this.lastLeg == null ? "-" : this.lastLeg.m_123344_())
                + ", путь " + (p == null ? "нет"
                        : p.m_77392_() ? "пройден"
                                : (p.m_77403_() ? "полный " : "частичный ") + p.m_77399_()
                                        + "/" + p.m_77398_() + " к " + p.m_77406_().m_123344_()
                                        + "")
                + (this.navTask != null ? ", поиск идёт" : "");
    }

    @Override
    public net.minecraft.world.level.pathfinder.Path m_7864_(BlockPos asked, int accuracy) {
        BlockPos pos = farLeg(asked);
        // Mid-leg: the leg we're walking still wants us — emit nothing, keep walking.
        if (pos == asked && this.farGoal != null && this.far.waiting(this.f_26494_)) {
            return this.f_26496_;
        }
        // Target outside the loaded chunks: plan only to the border on our side,
        // where real geometry can be trusted.
        if (!targetLoaded(this.f_26495_, pos)) {
            if (this.probing) {
                statUnloaded++;
                // A probe must never start real travel.
                return null;
            }
            BlockPos clipped = loadedTargetToward(pos);
            if (clipped == null) {
                statUnloaded++;
                return null; // nothing loaded toward the target: wait for approach
            }
            // Budgeted search toward the border point.
            statUnloaded++;
            syncProfile();
            return createPathClipped(clipped, accuracy);
        }
        syncProfile();
        if (AsyncNav.enabled()) return super.m_7864_(pos, accuracy);
        if (!allow()) return this.f_26496_;
        net.minecraft.world.level.pathfinder.Path p = super.m_7864_(pos, accuracy);
        return this.deepen(p, () -> super.m_7864_(pos, accuracy));
    }

    /** Keep the evaluator's profile and clock current for this search. */
    private void syncProfile() {
        if (this.f_26508_ instanceof KenshiNodeEvaluator ke) {
            ke.setProfile(profile());
            ke.setNow(this.f_26495_.m_46467_());
        }
    }

    /** createPath against an already-clipped (loaded-only) target. */
    private net.minecraft.world.level.pathfinder.Path createPathClipped(BlockPos pos, int accuracy) {
        if (AsyncNav.enabled()) return super.m_7864_(pos, accuracy);
        // A denied search keeps the current path, which may be null.
        if (!allow()) return this.f_26496_;
        net.minecraft.world.level.pathfinder.Path p = super.m_7864_(pos, accuracy);
        return this.deepen(p, () -> super.m_7864_(pos, accuracy));
    }

    /**
     * March from the mob toward the target and return the surface position at
     * the farthest step still inside a loaded chunk column. Null when not even
     * the first step is loaded.
     */
    @Nullable
    public BlockPos loadedTargetToward(BlockPos target) {
        if (targetLoaded(this.f_26495_, target)) return target;
        double sx = this.f_26494_.m_20185_();
        double sz = this.f_26494_.m_20189_();
        double dx = (target.m_123341_() + 0.5) - sx;
        double dz = (target.m_123343_() + 0.5) - sz;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.001) return null;

        // March one chunk at a time, at most 64 chunks, and stop at the first
        // unloaded column.
        double keep = Double.NaN;
        double keepZ = 0;
        double step = 16.0; // chunk-scale
        // At most 64 steps of 16 blocks, about 1024 blocks. A target less than 16 blocks away
        // gives no step, so the result is null.
        int n = (int) Math.min(len / step, 64);
        for (int i = 1; i <= n; i++) {
            double px = sx + dx * (i * step / len);
            double pz = sz + dz * (i * step / len);
            if (LoadedChunks.column(this.f_26495_, net.minecraft.util.Mth.m_14107_(px), net.minecraft.util.Mth.m_14107_(pz))) {
                keep = px; keepZ = pz;
            } else {
                break;
            }
        }
        if (Double.isNaN(keep)) return null;
        int bx = net.minecraft.util.Mth.m_14107_(keep);
        int bz = net.minecraft.util.Mth.m_14107_(keepZ);
        // The height is taken from the heightmap at that column, so the point sits on the top
        // surface rather than at the target's height.
        int surfY = this.f_26495_.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        return new BlockPos(bx, surfY, bz);
    }

    @Override
    public net.minecraft.world.level.pathfinder.Path m_6570_(Entity target, int accuracy) {
        // Entities are local combat/follow targets; their position says nothing
        // about intermediate far legs.
        this.farGoal = null;
        syncProfile();
        if (AsyncNav.enabled()) return super.m_6570_(target, accuracy);
        if (!allow()) return this.f_26496_;
        net.minecraft.world.level.pathfinder.Path p = super.m_6570_(target, accuracy);
        return this.deepen(p, () -> super.m_6570_(target, accuracy));
    }

    @Override
    protected net.minecraft.world.level.pathfinder.Path m_148222_(Set<BlockPos> targets, int regionOffset,
            boolean useMobPos, int accuracy, float followRange) {
        if (!AsyncNav.enabled()) return super.m_148222_(targets, regionOffset, useMobPos, accuracy, followRange);
        // Checked before any task bookkeeping: no targets, or a mob below the world's minimum
        // height, means no search at all.
        if (targets.isEmpty()) return null;
        if (this.f_26494_.m_20186_() < this.f_26495_.m_141937_()) return null;
        // Probes never issue new travel; they are handled before the mob-status gate.
        if (this.probing) return probeFunnel(targets, regionOffset, useMobPos, accuracy, followRange);
        if (!this.m_7632_()) return isTraversing() ? this.f_26496_ : null;
        // The live path already heads for one of these targets: keep it.
        net.minecraft.core.BlockPos cur = this.m_26567_();
        if (this.f_26496_ != null && !this.f_26496_.m_77392_() && cur != null && targets.contains(cur))
            return this.f_26496_;

        AsyncNav.Task t = this.navTask;
        // The finished result is taken only for the same goal and when it was not cancelled. A
        // stale one falls through to a fresh submission below.
        if (t != null && t.isDone()) {
            this.navTask = null;
            if (sameGoal(t, targets) && !t.cancelled) {
                if (t.usedDeep) {
                    statDeep++;
                    this.lastDeep = this.f_26495_.m_46467_();
                    noteDeep(t);
                }
                noteResult(t);
                return adopt(t.result(), t.accuracy);
            }
            // stale result (changed goal or cancelled): drop and fall through
        } else if (t != null) {
            // A search for the same goal is still running, so the current path is kept until it
            // finishes. A different goal marks the old task cancelled, and its result is dropped
            // when collected.
            if (sameGoal(t, targets)) return this.f_26496_;
            t.cancelled = true; // superseded
            this.navTask = null;
        }

        // A goal that just failed is not searched again until its backoff ends.
        if (this.failTargets != null && this.f_26495_.m_46467_() < this.failUntil
                && sameGoal(this.failTargets, targets)) {
            statBackoff++;
            return this.f_26496_;
        }

        submitNav(targets, regionOffset, useMobPos, accuracy, followRange);
        return this.f_26496_;
    }

    private void noteShadow(AsyncNav.Task t) {
        if (!FarLeg.SHADOW || this.far.goal() == null
                || !sameGoal(t.targets(), java.util.Set.of(this.far.goal()))) return;
        net.minecraft.world.level.pathfinder.Path r = t.result();
        NavMap.shadow(r != null && r.m_77403_(), this.far.shadow(this.f_26494_, this.far.goal()),
                this.f_26494_.m_20183_(), this.far.goal());
    }

    /**
     * Records a finished search: a failed far leg is reported to FarLeg and
     * NavMap, and a failed goal is backed off with a doubling delay.
     */
    private void noteResult(AsyncNav.Task t) {
        net.minecraft.world.level.pathfinder.Path r = t.result();
        noteShadow(t);
        // A failure counts as the leg's only when the single target lies within 4 blocks of the
        // leg being walked.
        if (this.farGoal != null && this.lastLeg != null
                && (r == null || !r.m_77403_())
                && t.targets().size() == 1 && t.targets().iterator().next().m_123331_(this.lastLeg) <= 16.0) {
            this.far.failed(this.f_26494_, this.lastLeg);
            NavMap.legFailed(this.f_26495_, this.f_26494_, t.targets().iterator().next(), this.farGoal,
                    (r == null) ? null : (r.m_77395_() == null ? null : r.m_77395_().m_77288_()));
        }
        // A complete result clears the backoff for every goal.
        if (r != null && r.m_77403_()) {
            this.failTargets = null;
            this.failBackoff = 0;
            return;
        }
        boolean again = this.failTargets != null && sameGoal(this.failTargets, t.targets());
        // Repeated failures on the same goal go 20, 40, 80, 160, then stay at 200 ticks. A
        // different goal starts again at 20.
        this.failBackoff = again ? Math.min(this.failBackoff * 2, 200) : 20; // 1s → ~10s
        this.failTargets = t.targets();
        this.failUntil = this.f_26495_.m_46467_() + this.failBackoff;
    }

    /** Trim a stale path's head to where this mob actually stands, or reject it. */
    private net.minecraft.world.level.pathfinder.Path fromHere(net.minecraft.world.level.pathfinder.Path p) {
        // The mob may have moved while the search ran. Only nodes within 1.2 blocks vertically and
        // 1.6 blocks horizontally count. No such node means the path is rejected with null.
        if (p == null || p.m_77398_() == 0) return p;
        int best = -1;
        double bestD = 1.6 * 1.6; // 1.6 blocks: close enough to slide the funnel
        for (int i = 0; i < p.m_77398_(); i++) {
            // Nodes more than 1.2 blocks above or below the mob's feet are never chosen as the new
            // start.
            net.minecraft.world.level.pathfinder.Node n = p.m_77375_(i);
            if (Math.abs(n.f_77272_ - this.f_26494_.m_20186_()) > 1.2) continue;
            double dx = n.f_77271_ + 0.5 - this.f_26494_.m_20185_();
            double dz = n.f_77273_ + 0.5 - this.f_26494_.m_20189_();
            double d = dx * dx + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = i;
            }
            // The start is the nearest node and the path has moved well away: stop scanning.
            if (i > 0 && best == 0 && d > 16.0) break;
        }
        if (best < 0) return null;
        // Within half a block of the nearest node counts as already on it, so the walk starts at
        // the next node unless that node is the last one.
        if (bestD < 0.25 && best + 1 < p.m_77398_()) best++; // already past that node
        if (best > 0) p.m_77393_(best);
        return p;
    }

    private static boolean sameGoal(AsyncNav.Task t, Set<BlockPos> targets) {
        return sameGoal(t.targets(), targets);
    }

    private static boolean sameGoal(Set<BlockPos> was, Set<BlockPos> targets) {
        // The check is one-sided: each new target must lie within 4 blocks of some old one, but
        // old targets need not be near a new one. Two empty sets are equal and match; an empty new
        // set otherwise never matches.
        if (was.equals(targets)) return true;
        // Targets that each lie within 4 blocks of an old one count as the same goal.
        for (BlockPos n : targets) {
            boolean near = false;
            for (BlockPos o : was) {
                if (o.m_123331_(n) <= 16.0D) {
                    near = true;
                    break;
                }
            }
            if (!near) return false;
        }
        return !targets.isEmpty();
    }

    /**
     * Takes a finished search result: trims it to where the mob stands, keeps a
     * live complete path over a partial result ending near the same spot, and
     * points the navigation's target and reach at the result.
     */
    private net.minecraft.world.level.pathfinder.Path adopt(
            net.minecraft.world.level.pathfinder.Path p, int accuracy) {
        p = fromHere(p);
        // A partial new result that ends within 4 blocks of where a live complete path ends does
        // not replace that path.
        if (p != null && !p.m_77403_() && this.f_26496_ != null && !this.f_26496_.m_77392_()
                && this.f_26496_.m_77403_() && p.m_77406_() != null && this.f_26496_.m_77406_() != null
                && p.m_77406_().m_123331_(this.f_26496_.m_77406_()) <= 16.0) return this.f_26496_;
        if (p == null || p.m_77406_() == null) return p;
        try {
            // The navigation's own target and reach are pointed at the adopted path's end. If
            // reflection fails, the path is still returned.
            TARGET_POS.set(this, p.m_77406_());
            REACH_RANGE.set(this, accuracy);
            RESET_STUCK.invoke(this);
        } catch (Exception ignored) {
            // the path is still usable without the updated target fields
        }
        return p;
    }

    /** Deep-retry escalation: while a captain keeps failing, double its deep range up to 8x. */
    private float deepBoost = 1.0F;

    private void noteDeep(AsyncNav.Task t) {
        net.minecraft.world.level.pathfinder.Path r = t.result();
        // A failed deep search doubles the boost, 1, 2, 4, up to 8. One success resets it to 1.
        this.deepBoost = (r != null && r.m_77403_()) ? 1.0F : Math.min(this.deepBoost * 2.0F, 8.0F);
    }

    /**
     * Search radius sized to the distance of the farthest target plus one
     * chunk, capped at {@link #MAX_SEARCH_RADIUS}, never below the caller's
     * follow range.
     */
    private float searchRange(Set<BlockPos> targets, float followRange) {
        double far = 0;
        // Example: a target 40 blocks away with follow range 32 gives max(32, min(160, 56)) = 56.
        // A target 200 blocks away gives 160.
        for (BlockPos t : targets) far = Math.max(far, Math.sqrt(this.f_26494_.m_20183_().m_123331_(t)));
        return (float) Math.max(followRange, Math.min(MAX_SEARCH_RADIUS, far + 16.0));
    }

    /** Budget-gated submission of this captain's search; the funnel waits on the task. */
    private void submitNav(Set<BlockPos> targets, int regionOffset, boolean useMobPos,
            int accuracy, float followRange) {
        // Demand is counted even when the request is then denied, so the moving average and the
        // next tick's budgets also see refused requests.
        lastTickReq++;
        KenshiMobBase b = brain();
        boolean siege = (b != null && (b.siege().moveToId() >= 0 || b.siege().holdPos() != null));
        boolean priority = siege || this.f_26494_.m_5448_() != null || (b != null && b.m_5448_() != null);
        if (!AsyncNav.hasCapacity(priority)) {
            statDenied++;
            return;
        }
        // Deep retries on the worker follow the same 100-tick per-mob cooldown as synchronous
        // ones.
        boolean allowDeep = this.f_26495_.m_46467_() - this.lastDeep >= DEEP_COOLDOWN;
        net.minecraft.core.BlockPos center = useMobPos
                ? this.f_26494_.m_20183_().m_7494_() : this.f_26494_.m_20183_();
        // Both ranges are clamped to the loaded box; the region is cut to the
        // larger (deep) range.
        float wanted = searchRange(targets, followRange);
        // A deep range is at least 64 and three times the normal one, scaled by deepBoost and
        // capped at 160. For wanted = 16 and deepBoost = 2: max(48, 64) * 2 = 128.
        float deepWanted = allowDeep ? Math.min(MAX_SEARCH_RADIUS, Math.max(wanted * 3.0F, 64.0F) * this.deepBoost) : wanted;
        LoadedBox box = loadedBox(center, deepWanted);
        float range = clampToKnownWorld(center, wanted, box);
        // The region is sized for the deep range so a deep retry on the worker searches the same
        // clamped area. deepRange is never below range.
        float deepRange = Math.max(range, clampToKnownWorld(center, deepWanted, box));
        net.minecraft.world.level.PathNavigationRegion region =
                regionFor(center, (int) (deepRange + regionOffset), box);
        this.navTask = new AsyncNav.Task(region, this.f_26494_, Set.copyOf(targets),
                range, accuracy, this.baseMult, allowDeep ? DEEP_MULT : 0.0F,
                net.minecraft.util.Mth.m_14143_(range * 16.0F), null, profile());
        this.navTask.deepRange = deepRange;
        AsyncNav.enqueue(this.navTask, priority);
        statPaths++;
    }

    /** How many chunks the loaded box may extend on each side (10 chunks = 160 blocks). */
    private static final int MAX_LOADED_RINGS = 10;
    /** How long a computed loaded box may be reused while the mob stays in the same chunk. */
    private static final long LOADED_CACHE_TTL = 40L;

    /** Cached loaded box and the tick it was computed at. */
    private LoadedBox loadedCache;
    private long loadedCacheAt = Long.MIN_VALUE;

    /**
     * Loaded chunk span around a center chunk, extended per side until that
     * side reaches an unloaded strip or the needed depth.
     */
    private record LoadedBox(int cx, int cz, int west, int east, int north, int south,
                             int need, boolean allBlocked) {
        /**
         * Chunk extents converted to block bounds. With cx = 3, west = 2 and east = 2, minX = 16
         * and maxX = 5 * 16 + 15 = 95.
         */
        int minX() { return (cx - west) << 4; }
        int maxX() { return ((cx + east) << 4) + 15; }
        int minZ() { return (cz - north) << 4; }
        int maxZ() { return ((cz + south) << 4) + 15; }

        /** Farthest extent of the box from the center, in blocks. */
        float reach(BlockPos c) {
            // The largest distance from c to any edge of the box. For the box above and x = 56
            // that is max(40, 39) = 40.
            return Math.max(Math.max(c.m_123341_() - minX(), maxX() - c.m_123341_()),
                    Math.max(c.m_123343_() - minZ(), maxZ() - c.m_123343_()));
        }
    }

    /**
     * Grow each side of the loaded box one chunk at a time while the strip
     * beyond it is fully loaded, until no side can grow. Cached per center chunk.
     */
    private LoadedBox loadedBox(net.minecraft.core.BlockPos center, float wanted) {
        // The cache is reused only while the mob stays in the same chunk, the box is under 40
        // ticks old, and it either already covers this depth or every side had hit an unloaded
        // strip. need is ceil(wanted / 16), capped at 10 rings, so a 160-block deep range needs
        // all 10.
        int cx = net.minecraft.core.SectionPos.m_123171_(center.m_123341_());
        int cz = net.minecraft.core.SectionPos.m_123171_(center.m_123343_());
        long now = this.f_26495_.m_46467_();
        int need = Math.min(MAX_LOADED_RINGS, (int) Math.ceil(wanted / 16.0F));
        LoadedBox b = this.loadedCache;
        if (b != null && b.cx == cx && b.cz == cz && now - this.loadedCacheAt < LOADED_CACHE_TTL
                && (b.need >= need || b.allBlocked)) {
            return b;
        }
        net.minecraft.world.level.chunk.ChunkSource src = this.f_26495_.m_7726_();
        int[] ext = new int[4];
        boolean[] blocked = new boolean[4];
        // Each round grows every side that is still open by one chunk. A strip spans the current
        // extent of the two perpendicular sides, so every chunk inside the box, corners included,
        // was found loaded. The loop ends once a full round grows nothing.
        for (boolean grew = true; grew; ) {
            grew = false;
            for (int side = 0; side < 4; side++) {
                if (blocked[side] || ext[side] >= need) continue;
                if (stripLoaded(src, cx, cz, ext, side)) {
                    ext[side]++;
                    grew = true;
                } else {
                    blocked[side] = true;
                }
            }
        }
        b = new LoadedBox(cx, cz, ext[0], ext[1], ext[2], ext[3], need,
                blocked[0] && blocked[1] && blocked[2] && blocked[3]);
        this.loadedCache = b;
        this.loadedCacheAt = now;
        return b;
    }

    /** Is the one-chunk strip directly beyond {@code ext} on this side fully loaded? */
    private static boolean stripLoaded(net.minecraft.world.level.chunk.ChunkSource src,
                                       int cx, int cz, int[] ext, int side) {
        // Sides are 0 west, 1 east, 2 north, 3 south. fixed is the chunk coordinate one past the
        // current extent on that side.
        boolean alongZ = side < 2; // west/east strips span Z; north/south span X
        int fixed = switch (side) {
            case 0 -> cx - ext[0] - 1;
            case 1 -> cx + ext[1] + 1;
            case 2 -> cz - ext[2] - 1;
            default -> cz + ext[3] + 1;
        };
        int from = alongZ ? cz - ext[2] : cx - ext[0];
        int to = alongZ ? cz + ext[3] : cx + ext[1];
        for (int c = from; c <= to; c++) {
            if ((alongZ ? src.m_7131_(fixed, c) : src.m_7131_(c, fixed)) == null) return false;
        }
        return true;
    }

    /** {@code wanted} clamped to the reach of the loaded box around {@code center}. */
    public float debugLoadedRadius(net.minecraft.core.BlockPos center, float wanted) {
        LoadedBox box = loadedBox(center, wanted);
        return Math.min(wanted, box.reach(center));
    }

    /**
     * The wanted radius clamped to how far the loaded box reaches from the
     * center, but never below one chunk.
     */
    private float clampToKnownWorld(net.minecraft.core.BlockPos center, float wanted, LoadedBox box) {
        return Math.min(wanted, Math.max(16.0F, box.reach(center)));
    }

    /** Region of radius {@code r} around a center, clamped horizontally to the loaded box. */
    private net.minecraft.world.level.PathNavigationRegion regionFor(
            net.minecraft.core.BlockPos center, int r, LoadedBox box) {
        return new com.alvidor.entity.ai.path.KRegion(this.f_26495_,
                new net.minecraft.core.BlockPos(Math.max(center.m_123341_() - r, box.minX()),
                        center.m_123342_() - r, Math.max(center.m_123343_() - r, box.minZ())),
                new net.minecraft.core.BlockPos(Math.min(center.m_123341_() + r, box.maxX()),
                        center.m_123342_() + r, Math.min(center.m_123343_() + r, box.maxZ())));
    }

    /** Queues an exact probe on the worker; {@link #probeReach} collects its answer. */
    private net.minecraft.world.level.pathfinder.Path probeFunnel(Set<BlockPos> targets, int regionOffset,
            boolean useMobPos, int accuracy, float followRange) {
        AsyncNav.Task pt = this.probeTask;
        if (pt != null && !pt.isDone()) return null;
        // a finished probe for this spot is still waiting to be collected
        if (pt != null && pt.probeOrigin.equals(this.probeRequestPos)) return null;
        // An async probe costs 2 units. Its deep retry is done on the worker with a multiplier of
        // 4 and is not charged again here.
        if (probeUsed + 2 > PROBE_BUDGET) {
            statDenied++;
            return null;
        }
        probeUsed += 2;
        statPaths++;
        net.minecraft.core.BlockPos center = useMobPos
                ? this.f_26494_.m_20183_().m_7494_() : this.f_26494_.m_20183_();
        LoadedBox box = loadedBox(center, followRange);
        float probeRange = clampToKnownWorld(center, followRange, box);
        net.minecraft.world.level.PathNavigationRegion region =
                regionFor(center, (int) (probeRange + regionOffset), box);
        this.probeTask = new AsyncNav.Task(region, this.f_26494_, Set.copyOf(targets),
                probeRange, accuracy, this.baseMult, 4.0F,
                net.minecraft.util.Mth.m_14143_(probeRange * 16.0F), this.probeRequestPos, profile());
        AsyncNav.enqueue(this.probeTask, false);
        return null;
    }

    /** Mobs on a climbable block may path as well. */
    @Override
    protected boolean m_7632_() {
        return super.m_7632_() || this.f_26494_.m_6147_();
    }

    @Override
    public void m_7638_() {
        // When the runner consumes the tick, nothing below runs that tick: no search is collected,
        // no leg is chained, no base tick happens.
        if (this.runner != null && this.runner.tick(this.f_26496_)) return;
        AsyncNav.Task t = this.navTask;
        if (t != null && t.isDone()) {
            this.navTask = null;
            if (AsyncNav.enabled() && !t.cancelled) {
                if (t.usedDeep) {
                    statDeep++;
                    this.lastDeep = this.f_26495_.m_46467_();
                    noteDeep(t);
                }
                noteShadow(t);
                // A failed far leg is reported to FarLeg and NavMap.
                if (this.farGoal != null && this.lastLeg != null
                        && (t.result() == null || !t.result().m_77403_())
                        && t.targets().size() == 1 && t.targets().iterator().next().m_123331_(this.lastLeg) <= 16.0) {
                    this.far.failed(this.f_26494_, this.lastLeg);
                    com.alvidor.nav.NavMap.legFailed(this.f_26495_, this.f_26494_,
                            t.targets().iterator().next(), this.farGoal,
                            t.result() == null ? null
                                    : (t.result().m_77395_() == null ? null : t.result().m_77395_().m_77288_()));
                }
                net.minecraft.world.level.pathfinder.Path p = adopt(t.result(), t.accuracy);
                // Calling super here also skips this class's m_26536_, so the runner gets no
                // onNewPath for a collected result.
                if (p != null) super.m_26536_(p, this.lastMoveSpeed); // via super: keeps the far goal
            }
        }
        chainFar();
        super.m_7638_();
    }

    @Override
    public void m_26573_() {
        this.farGoal = null;
        AsyncNav.Task t = this.navTask;
        if (t != null) {
            t.cancelled = true;
            this.navTask = null;
        }
        // The runner is only cancelled while the mob is grounded. A jump in progress is left to
        // finish.
        if (this.runner != null) this.runner.cancelIfGrounded();
        super.m_26573_();
    }

    @Override
    public boolean m_26536_(@javax.annotation.Nullable net.minecraft.world.level.pathfinder.Path p, double speed) {
        // The far goal survives its own legs, but not an external path that
        // ends away from it.
        if (!this.chaining && p != this.f_26496_ && (p == null || this.farGoal == null || p.m_77406_() == null
                || p.m_77406_().m_123331_(this.farGoal) > 64.0 && !legOf(p))) this.farGoal = null;
        if (this.runner != null && p != this.f_26496_) this.runner.onNewPath(p);
        return super.m_26536_(p, speed);
    }

    /** Reserve a synchronous search from the per-tick budget; false counts a denial. */
    private boolean allow() {
        lastTickReq++;
        KenshiMobBase b = brain();
        // Siege orders bypass the budget and do not use up tickUsed.
        if (b != null && (b.siege().moveToId() >= 0 || b.siege().holdPos() != null)) {
            statPaths++;
            return true; // siege orders are never denied
        }
        // Mobs with a target, or whose controlling mob has one, get the combat cap instead of the
        // normal budget.
        int cap = (this.f_26494_.m_5448_() != null || (b != null && b.m_5448_() != null))
                ? combatCapNow : budgetNow;
        if (tickUsed >= cap) {
            statDenied++;
            return false;
        }
        tickUsed++;
        statPaths++;
        return true;
    }

    /**
     * Retries a search that did not reach its goal once with the range
     * multiplier raised by {@link #DEEP_MULT}. Limited to one retry per
     * {@link #DEEP_COOLDOWN} ticks and, outside siege orders, by the combat
     * budget; a retry costs four budget units.
     */
    private Path deepen(Path first,
                                     java.util.function.Supplier<Path> retry) {
        // A complete first result is returned without a retry.
        if (first != null && first.m_77403_()) return first;
        long now = this.f_26495_.m_46467_();
        if (now - this.lastDeep < DEEP_COOLDOWN) return first;
        KenshiMobBase b = brain();
        boolean siegeTask = (b != null && (b.siege().moveToId() >= 0
                || b.siege().holdPos() != null));
        // Outside siege orders the retry needs 4 free units under the combat cap, even for mobs
        // without a target.
        if (!siegeTask && tickUsed + 4 > combatCapNow) return first;
        this.lastDeep = now;
        tickUsed += 4;
        statDeep++;
        // This is this class's m_26573_, so it also clears the far goal and marks any queued
        // search cancelled.
        m_26573_(); // stop the current path before retrying
        super.m_26529_(this.baseMult * DEEP_MULT);
        try {
            Path deep = retry.get();
            // A partial deep result replaces only a null first result. If the first search
            // returned a path, a deep one is taken only when complete.
            if (deep == null || (first != null && !deep.m_77403_())) return first;
            return deep;
        } finally {
            // The owner's multiplier is restored even if the retry throws.
            super.m_26529_(this.baseMult);
        }
    }

    // ── Exact probes ───────────────────────────────────────────────────
    private static final java.lang.reflect.Field TARGET_POS = net.minecraftforge.fml.util.ObfuscationReflectionHelper
            .findField(PathNavigation.class, "f_26509_");
    private static final java.lang.reflect.Field REACH_RANGE = net.minecraftforge.fml.util.ObfuscationReflectionHelper
            .findField(PathNavigation.class, "f_26510_");
    private static final java.lang.reflect.Method RESET_STUCK = net.minecraftforge.fml.util.ObfuscationReflectionHelper
            .findMethod(PathNavigation.class, "m_26565_");

    /**
     * Can a path with reach 0 to {@code to} exist in the loaded world?
     * Budgeted; never disturbs the mover's current path. A miss is not
     * proof of absence, since a bounded search may give up early.
     * Null when the answer is unknown or, with async search, still pending.
     */
    @Nullable
    public Boolean probeReach(BlockPos to) {
        if (!targetLoaded(this.f_26495_, to)) { statUnloaded++; return null; }
        if (AsyncNav.enabled()) {
            // collect a finished probe first
            AsyncNav.Task pt = this.probeTask;
            // A finished probe is answered only for the same spot it was queued for. Otherwise a
            // new one is requested and null means pending.
            if (pt != null && pt.isDone() && pt.probeOrigin.equals(to)) {
                this.probeTask = null;
                if (pt.usedDeep) statDeep++;
                net.minecraft.world.level.pathfinder.Path p = pt.result();
                return p != null && p.m_77403_();
            }
            // With probing set, m_7864_ skips far legs and unloaded clipping, and the search
            // request lands in probeFunnel.
            this.probing = true;
            this.probeRequestPos = to;
            try {
                super.m_7864_(to, 0); // results are collected above
            } finally {
                this.probing = false;
                this.probeRequestPos = null;
            }
            return null;
        }
        // A sync probe costs 2 units and its retry 10 more, so two full probes fit in the 24-unit
        // budget.
        if (this.probeUsed + 2 > PROBE_BUDGET) { statDenied++; return null; }
        this.probeUsed += 2;
        statPaths++;

        // The path, target and reach are all restored in the finally block, whatever the outcome,
        // so the mover continues as before.
        net.minecraft.world.level.pathfinder.Path savedPath = this.f_26496_;
        Object savedTarget;
        Object savedReach;
        try {
            savedTarget = TARGET_POS.get(this);
            savedReach = REACH_RANGE.get(this);
        } catch (IllegalAccessException e) {
            return null;
        }
        try {
            this.f_26496_ = null; // keep the mover's real path out of the search
            net.minecraft.world.level.pathfinder.Path p
                    = super.m_7864_(to, 0); // reach 0 = standing ON it, same predicate as a walk
            if (p != null && p.m_77403_()) return true;
            // A bounded failure is not proof of absence: retry once with a
            // larger range multiplier before answering false.
            if (this.probeUsed + 10 > PROBE_BUDGET) return null; // unknown, not no
            this.probeUsed += 10;
            statDeep++;
            super.m_26529_(this.baseMult * 4.0F);
            try {
                p = super.m_7864_(to, 0);
            } finally {
                super.m_26529_(this.baseMult);
            }
            return p != null && p.m_77403_();
        } finally {
            this.f_26496_ = savedPath;
            try {
                TARGET_POS.set(this, savedTarget);
                REACH_RANGE.set(this, savedReach);
            } catch (IllegalAccessException ignored) {
                // nothing more to restore
            }
        }
    }

    /**
     * Remembers the speed for chained legs and keeps far legs out of a
     * besieged zone the way to the point crosses.
     */
    @Override
    public boolean m_26519_(double x, double y, double z, double speedModifier) {
        this.lastMoveSpeed = speedModifier;
        // Passing null clears any zone avoidance when the way does not cross one.
        this.far.avoid(besiegedZone(x, z));
        return super.m_26519_(x, y, z, speedModifier);
    }

    /**
     * When the way to the entity crosses a besieged zone, far legs avoid the
     * zone and the mob moves to the entity's current position instead of
     * following it.
     */
    @Override
    public boolean m_5624_(Entity entity, double speedModifier) {
        this.lastMoveSpeed = speedModifier;
        int[] zone = besiegedZone(entity.m_20185_(), entity.m_20189_());
        this.far.avoid(zone);
        // Moves to the entity's position as it is now, rather than following the entity.
        if (zone != null) return super.m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speedModifier);
        return super.m_5624_(entity, speedModifier);
    }

    /**
     * For a side-0 mob of a nearby campaign that is not yet in its assault or
     * outcome stage: the zone {x, z, radius} when the line from the mob to
     * (tx, tz) crosses it, else null.
     */
    @javax.annotation.Nullable
    private int[] besiegedZone(double tx, double tz) {
        if (!(this.f_26495_ instanceof net.minecraft.server.level.ServerLevel sl)) return null;
        KenshiMobBase b = brain();
        if (b == null || b.siege().side() != 0 || b.siege().clash() == null) return null;
        com.alvidor.war.Campaign c = com.alvidor.war.siege.Besieged.near(sl, this.f_26494_.m_20183_(), 300);
        if (c == null || !c.id.equals(b.siege().clash())) return null;
        if (c.stage() == com.alvidor.war.Stage.ASSAULT || c.stage() == com.alvidor.war.Stage.OUTCOME) return null;
        int cx = c.target.x(), cz = c.target.z();
        // An 8-block margin is added to the zone's radius.
        int r = c.target.radius() + 8;
        return segmentHitsCircle(this.f_26494_.m_20185_(), this.f_26494_.m_20189_(), tx, tz, cx, cz, r)
                ? new int[] {
                cx, cz, r
        } : null;
    }

    /** Does the segment {@code a→b} cross the circle (center cx,cz radius r)? XZ only. */
    static boolean segmentHitsCircle(double ax, double az, double bx, double bz, double cx, double cz, double r) {
        double dx = bx - ax, dz = bz - az;
        double len2 = dx * dx + dz * dz;
        // t is the projection of the center onto a→b, clamped to the segment. A zero-length
        // segment is treated as point a. Example: a = (0,0), b = (10,0), center (5,3), r = 3 gives
        // t = 0.5, a closest point (5,0) and a squared distance of 9 ≤ 9, so touching counts as
        // crossing.
        double t = len2 < 1e-9 ? 0 : Math.max(0, Math.min(1, ((cx - ax) * dx + (cz - az) * dz) / len2));
        double px = ax + dx * t - cx, pz = az + dz * t - cz;
        return px * px + pz * pz <= r * r;
    }
}
