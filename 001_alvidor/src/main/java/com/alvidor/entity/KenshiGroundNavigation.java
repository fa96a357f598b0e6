/*
 * Ground navigation for KenshiMobBase mobs that rations path searches and keeps them inside loaded
 * chunks. Static counters form a budget shared by every instance: newTick must run once per tick
 * to recompute budgetNow and combatCapNow from a moving average of requests and to reset usage,
 * and telemetry drains the statistics. Synchronous requests pass through allow and then deepen,
 * which may retry once with baseMult raised by DEEP_MULT under a per-instance cooldown. With
 * AsyncNav enabled, m_148222_ instead enqueues an AsyncNav.Task over a region clipped to a cached
 * LoadedBox and keeps returning f_26496_ until m_7638_ or a later call collects the result.
 * probeReach answers reachability by a budgeted synchronous search that restores the fields it
 * disturbs, or by an async probe routed through probeFunnel.
 */
package com.alvidor.entity;

import com.alvidor.entity.ai.locomotion.KenshiNodeEvaluator;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.entity.siege.SiegeWorks;
import com.alvidor.util.LoadedChunks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Ground navigation with a shared per-tick path budget, optional async path
 * submission and searches clipped to the loaded chunks around the mob.
 */
public final class KenshiGroundNavigation extends GroundPathNavigation {
    // ── Global path budget (shared by every instance) ───────────
    private static final float DEEP_MULT = 10.0F;
    /**
     * Minimum gap in m_46467_ units between two deep searches by one instance, checked against
     * lastDeep in deepen and submitNav.
     */
    private static final int DEEP_COOLDOWN = 100;
    /**
     * Budget units spent this tick across all instances: allow charges 1 per normal search and
     * deepen charges 4 per retry.
     */
    private static int tickUsed = 0;
    /**
     * Running totals since the last telemetry call.
     */
    private static long statPaths, statDeep, statDenied, statUnloaded;
    /**
     * Exponential moving average of lastTickReq, seeded at 20 so the first ticks start near the
     * budget floor.
     */
    private static float avgDemand = 20.0F;
    /**
     * Requests counted by allow and submitNav since the last newTick, whether granted or denied,
     * so denied demand still raises the average.
     */
    private static int lastTickReq = 0;
    /**
     * Values used until the first newTick call replaces them.
     */
    private static int budgetNow = 25;
    private static int combatCapNow = 50;
    /**
     * Per-tick probe allowance: each probe costs 2, and a deepened synchronous probe costs 10
     * more.
     */
    private static final int PROBE_BUDGET = 24;
    private static int probeUsed = 0;

    public static void newTick() {
        // Moving average of requests per tick sets the budget; combat gets up to twice that, capped at 80.
        avgDemand = avgDemand * 0.98F + lastTickReq * 0.02F;
        // Example: avgDemand 20 with 40 requests last tick gives 19.6 + 0.8 = 20.4; 20.4 * 0.9 =
        // 18.36 clamps up to 20, so combatCapNow is 40. The 60 ceiling is hit once the average
        // passes about 66.7, making the combat cap min(80, 120) = 80.
        budgetNow = (int) Mth.m_14036_(avgDemand * 0.9F, 20.0F, 60.0F);
        combatCapNow = Math.min(80, budgetNow * 2);
        // Cleared only after the average has consumed last tick's count.
        lastTickReq = 0;
        tickUsed = 0;
        probeUsed = 0;
    }
    /** {submitted, deepSubmits, denied, unloaded} since last call. */
    public static long[] telemetry() {
        // Snapshot first so the caller gets the counts accumulated before this reset.
        long[] s = {statPaths, statDeep, statDenied, statUnloaded};
        statUnloaded = 0;
        statDenied = statDeep = statPaths = 0;
        return s;
    }

    /** True only for POSITIONS in a truly loaded chunk. */
    public static boolean targetLoaded(Level level, BlockPos pos) {
        return LoadedChunks.block(level, pos);
    }

    /**
     * Same object passed to super, kept with its own type to reach siege, faction, target and
     * swarm accessors.
     */
    private final KenshiMobBase owner;
    /**
     * Never below 1; deepen and probeReach raise the multiplier temporarily and always restore it
     * to this value.
     */
    private float baseMult = 1.0F;
    /**
     * Half of Long.MIN_VALUE keeps now - lastDeep from overflowing while still exceeding
     * DEEP_COOLDOWN, so the first deep search is allowed at once.
     */
    private long lastDeep = Long.MIN_VALUE / 2;
    /**
     * At most one outstanding async search; replaced or cancelled whenever the target set changes.
     */
    private AsyncNav.Task navTask;
    /**
     * Separate from navTask so a reachability probe never displaces the mob's real path request.
     */
    private AsyncNav.Task probeTask;
    /**
     * Non-null only while probeReach's async superclass call is running; becomes the probe task's
     * origin.
     */
    private BlockPos probeRequestPos;
    /**
     * Speed of the latest move request, reused when m_7638_ starts following a path that arrives
     * asynchronously.
     */
    private double lastMoveSpeed = 1.0D;

    public static final float MAX_SEARCH_RADIUS = 160.0F;
    /**
     * Caps how many chunk rings loadedBox scans per side, so at most ten chunks outward.
     */
    private static final int MAX_LOADED_RINGS = 10;
    private static final long LOADED_CACHE_TTL = 40L;
    private LoadedBox loadedCache;

    public KenshiGroundNavigation(KenshiMobBase mob, Level level) {
        super(mob, level);
        this.owner = mob;
        this.m_26477_(true);
        this.m_148214_(true);
        this.m_7008_(true);
    }

    protected PathFinder m_5532_(int maxVisitedNodes) {
        // The evaluator is stored in f_26508_ as well as handed to the PathFinder, so both refer
        // to the same KenshiNodeEvaluator.
        this.f_26508_ = new KenshiNodeEvaluator();
        this.f_26508_.m_77351_(true);
        return new PathFinder(this.f_26508_, maxVisitedNodes);
    }

    @Override
    public void m_26529_(float multiplier) {
        // Example: 0.5 becomes 1.0, so later boosts such as baseMult * DEEP_MULT never fall below
        // DEEP_MULT.
        baseMult = Math.max(1.0F, multiplier);
        super.m_26529_(baseMult);
    }

    @Override
    public Path m_7864_(BlockPos pos, int accuracy) {
        // statUnloaded is counted on each unloaded outcome, including when a clipped substitute
        // target is found.
        if (!targetLoaded(this.f_26495_, pos)) {
            // Unloaded target: probes give up, normal requests aim at the furthest loaded point toward it.
            if (probing) {
                statUnloaded++;
                return null;
            }
            BlockPos clipped = loadedTargetToward(pos);
            if (clipped == null) {
                statUnloaded++;
                return null;
            }
            statUnloaded++;
            // Goes through the helper rather than back into this method, which would run the
            // loaded test again on the substitute.
            return createPathClipped(clipped, accuracy);
        }
        // With AsyncNav enabled no allow call is made; budgeting happens in submitNav through
        // AsyncNav.hasCapacity.
        if (AsyncNav.enabled()) return super.m_7864_(pos, accuracy);
        // When denied, the current path is returned unchanged so the mob keeps following it.
        if (!allow()) return this.f_26496_;
        Path p = super.m_7864_(pos, accuracy);
        // The Supplier lets deepen repeat exactly this superclass call while the multiplier is
        // raised.
        return deepen(p, () -> super.m_7864_(pos, accuracy));
    }

    private Path createPathClipped(BlockPos pos, int accuracy) {
        if (AsyncNav.enabled()) return super.m_7864_(pos, accuracy);
        if (!allow()) return this.f_26496_;
        Path p = super.m_7864_(pos, accuracy);
        return deepen(p, () -> super.m_7864_(pos, accuracy));
    }

    /**
     * Walks from the mob toward the target in 16-block steps (at most 64) and
     * returns the surface position of the last step that is still in a loaded
     * column, or null if the first step is already unloaded.
     */
    @Nullable
    public BlockPos loadedTargetToward(BlockPos target) {
        if (targetLoaded(this.f_26495_, target)) return target;
        double fx = this.f_26494_.m_20185_(), fz = this.f_26494_.m_20189_();
        double dx = target.m_123341_() + 0.5 - fx, dz = target.m_123343_() + 0.5 - fz;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Guards the division below when the target is in the mob's own column.
        if (dist < 1e-3) return null;
        // Example: mob at x 0, target at x 100.5, same z: dist 100 gives 6 steps sampled at 16, 32
        // … 96; if the column at 48 is unloaded the loop stops and x 32 is used. Under 16 blocks
        // away there are no steps, so the result is null.
        int steps = (int) Math.min(dist / 16.0, 64.0);
        // NaN marks that no loaded sample has been found yet.
        double bestX = Double.NaN, bestZ = 0;
        for (int i = 1; i <= steps; i++) {
            double px = fx + dx * (i * 16.0 / dist), pz = fz + dz * (i * 16.0 / dist);
            if (!LoadedChunks.column(this.f_26495_, Mth.m_14107_(px), Mth.m_14107_(pz))) break;
            bestX = px; bestZ = pz;
        }
        if (Double.isNaN(bestX)) return null;
        int bx = Mth.m_14107_(bestX), bz = Mth.m_14107_(bestZ);
        int by = this.f_26495_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz); // column is loaded — checked above
        return new BlockPos(bx, by, bz);
    }

    @Override
    public Path m_6570_(Entity target, int accuracy) {
        // Same budget-then-deepen sequence as the BlockPos overload, but without the loaded-target
        // check.
        if (AsyncNav.enabled()) return super.m_6570_(target, accuracy);
        if (!allow()) return this.f_26496_;
        Path p = super.m_6570_(target, accuracy);
        return deepen(p, () -> super.m_6570_(target, accuracy));
    }

    @Override
    protected Path m_148222_(Set<BlockPos> targets, int regionOffset, boolean offsetUp, int accuracy, float followRange) {
        if (!AsyncNav.enabled()) return super.m_148222_(targets, regionOffset, offsetUp, accuracy, followRange);
        if (targets.isEmpty()) return null;
        // No search is attempted while the mob's y is below the level's m_141937_ value.
        if (this.f_26494_.m_20186_() < this.f_26495_.m_141937_()) return null;
        // probeReach sets probing, turning this call into a probe rather than a navigation
        // request.
        if (probing) return probeFunnel(targets, regionOffset, offsetUp, accuracy, followRange);

        if (!this.m_7632_()) return null;
        BlockPos cur = this.m_26567_();
        // Already following a path that is not m_77392_ and ends at one of the targets, so nothing
        // is resubmitted.
        if (this.f_26496_ != null && !this.f_26496_.m_77392_() && cur != null && targets.contains(cur)) return this.f_26496_;

        AsyncNav.Task t = navTask;
        // Finished task: adopted only if it was for these targets and not cancelled, otherwise
        // dropped and a new search submitted.
        if (t != null && t.isDone()) {
            navTask = null;
            if (t.matches(targets) && !t.cancelled) {
                if (t.usedDeep) { statDeep++; lastDeep = this.f_26495_.m_46467_(); }
                return adopt(t.result(), t.accuracy);
            }
        } else if (t != null) {
            // A pending task for the same targets is left running; one for other targets is
            // cancelled so its result is ignored.
            if (t.matches(targets)) return this.f_26496_;
            t.cancelled = true;
            navTask = null;
        }
        submitNav(targets, regionOffset, offsetUp, accuracy, followRange);
        // The old path is returned meanwhile; the new one is picked up by m_7638_ or a later call
        // here.
        return this.f_26496_;
    }

    private Path adopt(Path p, int accuracy) {
        // Writes the path's end and accuracy into the superclass fields and invokes RESET_STUCK so
        // its bookkeeping matches a path it did not compute; reflection failures are swallowed and
        // the path is still returned.
        if (p != null && p.m_77406_() != null) {
            try {
                TARGET_POS.set(this, p.m_77406_());
                REACH_RANGE.set(this, accuracy);
                RESET_STUCK.invoke(this);
            } catch (Exception ignored) {}
        }
        return p;
    }

    // Search out to the farthest target plus a chunk, at least followRange and at most MAX_SEARCH_RADIUS.
    private float searchRange(Set<BlockPos> targets, float followRange) {
        double far = 0;
        for (BlockPos t : targets) far = Math.max(far, Math.sqrt(this.f_26494_.m_20183_().m_123331_(t)));
        // Example: farthest target 40 blocks, followRange 32 gives max(32, min(160, 56)) = 56; a
        // target 200 blocks away gives 160.
        return (float) Math.max(followRange, Math.min(MAX_SEARCH_RADIUS, far + 16));
    }

    private void submitNav(Set<BlockPos> targets, int regionOffset, boolean offsetUp, int accuracy, float followRange) {
        lastTickReq++;
        // Siege duties or having an m_5448_ target put the request in AsyncNav's priority queue.
        boolean siege = this.owner.siege().moveToId() >= 0 || this.owner.siege().holdPos() != null;
        boolean priority = siege || this.owner.m_5448_() != null;
        if (!AsyncNav.hasCapacity(priority)) { statDenied++; return; }
        // lastDeep is only advanced when a finished task reports usedDeep, not at submission.
        boolean deep = this.f_26495_.m_46467_() - lastDeep >= DEEP_COOLDOWN;
        BlockPos center = offsetUp ? this.f_26494_.m_20183_().m_7494_() : this.f_26494_.m_20183_();
        float wanted = searchRange(targets, followRange);
        LoadedBox box = loadedBox(center, wanted);
        float range = clampToKnownWorld(center, wanted, box);
        PathNavigationRegion region = regionFor(center, (int) (range + regionOffset), box);
        // Set.copyOf fixes the target set for matches. Node limit is floor(range * 16), e.g. 56
        // gives 896; the null origin marks a non-probe task.
        navTask = new AsyncNav.Task(region, this.f_26494_, Set.copyOf(targets), range, accuracy, baseMult,
                deep ? DEEP_MULT : 0, Mth.m_14143_(range * 16), null);
        AsyncNav.enqueue(navTask, priority);
        statPaths++;
    }

    /** Loaded chunk rectangle around a center chunk; west/east/north/south are chunk counts outward. */
    private record LoadedBox(int cx, int cz, int west, int east, int north, int south, int need, boolean allBlocked) {
        int minX() { return (cx - west) << 4; }
        /**
         * + binds tighter than <<, so this reads (cx + east) << 4, then adds 15 for the last block
         * of that chunk.
         */
        int maxX() { return (cx + east << 4) + 15; }
        int minZ() { return (cz - north) << 4; }
        int maxZ() { return (cz + south << 4) + 15; }
        float reach(BlockPos c) { return Math.max(Math.max(c.m_123341_() - minX(), maxX() - c.m_123341_()),
                Math.max(c.m_123343_() - minZ(), maxZ() - c.m_123343_())); }
    }

    /** The loaded reach for a window at (center, wanted), for debugging. */
    public float debugLoadedRadius(BlockPos center, float wanted) {
        return Math.min(wanted, loadedBox(center, wanted).reach(center));
    }

    /** Limits the wanted range to the loaded box's reach, but never below 16. */
    private float clampToKnownWorld(BlockPos center, float wanted, LoadedBox box) {
        // Example: a box of only the centre chunk with the centre 3 blocks into it reaches 12,
        // which is raised to 16, so a wanted 56 becomes 16.
        return Math.min(wanted, Math.max(16.0F, box.reach(center)));
    }

    /**
     * Only compared once loadedCache is non-null, and both are assigned together.
     */
    private long loadedCacheAt = Long.MIN_VALUE;

    /**
     * Grows the box one chunk strip per side at a time until each side either
     * reaches the needed ring count or hits an unloaded chunk. Cached per center
     * chunk for LOADED_CACHE_TTL ticks.
     */
    private LoadedBox loadedBox(BlockPos center, float wanted) {
        int cx = SectionPos.m_123171_(center.m_123341_()), cz = SectionPos.m_123171_(center.m_123343_());
        long now = this.f_26495_.m_46467_();
        // Example: wanted 56 needs ceil(3.5) = 4 rings; wanted 200 needs 13, capped at 10.
        int need = Math.min(MAX_LOADED_RINGS, (int) Math.ceil(wanted / 16.0F));
        LoadedBox b = this.loadedCache;
        // A box blocked on all sides cannot grow, so it answers any radius.
        if (b != null && b.cx == cx && b.cz == cz && now - this.loadedCacheAt < LOADED_CACHE_TTL
                && (b.need >= need || b.allBlocked)) return b;
        ChunkSource src = this.f_26495_.m_7726_();
        int[] ext = new int[4];   // west, east, north, south — chunks outward from center chunk
        boolean[] blocked = new boolean[4];
        // Each pass tries every open side once, so the box grows evenly; the loop ends when no
        // side grew. The order matters because each strip's length depends on the current extents
        // of the perpendicular sides.
        for (boolean grew = true; grew; ) {
            grew = false;
            for (int s = 0; s < 4; s++) if (!blocked[s] && ext[s] < need) {
                // A side that hits an unloaded strip is blocked for the rest of this build.
                if (stripLoaded(src, cx, cz, ext, s)) { ext[s]++; grew = true; } else blocked[s] = true;
            }
        }
        b = new LoadedBox(cx, cz, ext[0], ext[1], ext[2], ext[3], need,
                blocked[0] && blocked[1] && blocked[2] && blocked[3]);
        this.loadedCache = b;
        this.loadedCacheAt = now;
        return b;
    }

    /** Is the column strip just outside side `s` (0 W,1 E,2 N,3 S) loaded at its current extent? */
    private static boolean stripLoaded(ChunkSource src, int cx, int cz, int[] ext, int s) {
        boolean alongZ = s < 2;
        // Example: west side with all extents 1 tests column cx - 2 over z from cz - 1 to cz + 1,
        // three chunks; any null from m_7131_ fails the strip.
        int fixed = switch (s) { case 0 -> cx - ext[0] - 1; case 1 -> cx + ext[1] + 1; case 2 -> cz - ext[2] - 1; default -> cz + ext[3] + 1; };
        int from = alongZ ? cz - ext[2] : cx - ext[0], to = alongZ ? cz + ext[3] : cx + ext[1];
        for (int i = from; i <= to; i++)
            if ((alongZ ? src.m_7131_(fixed, i) : src.m_7131_(i, fixed)) == null) return false;
        return true;
    }

    private PathNavigationRegion regionFor(BlockPos center, int r, LoadedBox box) {
        // x and z are clipped to the loaded box; y spans r either way without clipping.
        return new PathNavigationRegion(this.f_26495_,
                new BlockPos(Math.max(center.m_123341_() - r, box.minX()), center.m_123342_() - r, Math.max(center.m_123343_() - r, box.minZ())),
                new BlockPos(Math.min(center.m_123341_() + r, box.maxX()), center.m_123342_() + r, Math.min(center.m_123343_() + r, box.maxZ())));
    }

    /**
     * Set only around probeReach's async superclass call and cleared in its finally block.
     */
    private boolean probing;

    /**
     * Async reachability probe: submits a search toward the probe target with
     * deep multiplier 4. Always returns null; the result is picked up by probeReach.
     */
    private Path probeFunnel(Set<BlockPos> targets, int regionOffset, boolean offsetUp, int accuracy, float followRange) {
        AsyncNav.Task pt = probeTask;
        if (pt != null && !pt.isDone()) return null;          // a probe is still running
        // A finished probe for the same position is waiting for probeReach to collect it, so it is
        // not overwritten.
        if (pt != null && pt.probeOrigin.equals(probeRequestPos)) return null; // result for this target not collected yet
        if (probeUsed + 2 > PROBE_BUDGET) { statDenied++; return null; }
        probeUsed += 2;
        statPaths++;
        BlockPos center = offsetUp ? this.f_26494_.m_20183_().m_7494_() : this.f_26494_.m_20183_();
        LoadedBox box = loadedBox(center, followRange);
        float probeRange = clampToKnownWorld(center, followRange, box);
        PathNavigationRegion region = regionFor(center, (int) (probeRange + regionOffset), box);
        // Fixed multiplier 4 instead of DEEP_MULT; probeRequestPos becomes probeOrigin, which
        // probeReach matches against.
        probeTask = new AsyncNav.Task(region, this.f_26494_, Set.copyOf(targets), probeRange, accuracy, baseMult, 4, Mth.m_14143_(probeRange * 16), probeRequestPos);
        AsyncNav.enqueue(probeTask, false);
        return null;
    }

    @Override
    public void m_7638_() {
        AsyncNav.Task t = navTask;
        // Any finished task not cancelled is adopted without a matches check, since m_148222_ and
        // m_26573_ cancel stale ones.
        if (t != null && t.isDone()) {
            navTask = null;
            if (AsyncNav.enabled() && !t.cancelled) {
                if (t.usedDeep) { statDeep++; lastDeep = this.f_26495_.m_46467_(); }
                Path p = t.result();
                // Started before super.m_7638_ so the new path is followed in this same call, at
                // the last requested speed.
                if (p != null) { adopt(p, t.accuracy); super.m_26536_(p, lastMoveSpeed); }
            }
        }
        super.m_7638_();
    }

    @Override
    public void m_26573_() {
        AsyncNav.Task t = navTask;
        // Cancelling stops m_7638_ from later starting a path for a mob told to stop; deepen also
        // calls this before its retry.
        if (t != null) { t.cancelled = true; navTask = null; }
        super.m_26573_();
    }

    private boolean allow() {
        lastTickReq++;
        // Siege duties bypass the cap: they count in statPaths but not tickUsed.
        if (this.owner.siege().moveToId() >= 0 || this.owner.siege().holdPos() != null) {
            statPaths++;
            return true;
        }
        // Example: with budgetNow 20 a mob with an m_5448_ target may use up to 40 units this
        // tick, others 20.
        int cap = this.owner.m_5448_() != null ? combatCapNow : budgetNow;
        if (tickUsed >= cap) { statDenied++; return false; }
        tickUsed++;
        statPaths++;
        return true;
    }

    private Path deepen(Path first, Supplier<Path> retry) {
        // A first result that passes m_77403_ is kept; null or failing results may be retried
        // deep.
        if (first != null && first.m_77403_()) return first;
        long now = this.f_26495_.m_46467_();
        if (now - lastDeep < DEEP_COOLDOWN) return first;
        boolean siegeTask = this.owner.siege().moveToId() >= 0 || this.owner.siege().holdPos() != null;
        // Non-siege retries need four free units under combatCapNow even when the mob has no
        // target, e.g. tickUsed 37 with cap 40 skips.
        if (!siegeTask && tickUsed + 4 > combatCapNow) return first;
        lastDeep = now;
        tickUsed += 4;
        statDeep++;
        this.m_26573_();
        super.m_26529_(baseMult * DEEP_MULT);
        try {
            Path deep = retry.get();
            // The deep result replaces the first only if it passes m_77403_, or if the first was
            // null and the deep one is not.
            if (deep == null || (first != null && !deep.m_77403_())) return first;
            return deep;
        } finally { super.m_26529_(baseMult); }
    }

    // SRG names, resolved through ObfuscationReflectionHelper so they also work in production.
    private static final Field TARGET_POS = ObfuscationReflectionHelper.findField(PathNavigation.class, "f_26509_");
    private static final Field REACH_RANGE = ObfuscationReflectionHelper.findField(PathNavigation.class, "f_26510_");
    private static final Method RESET_STUCK = ObfuscationReflectionHelper.findMethod(PathNavigation.class, "m_26565_");

    /**
     * Can the mob reach {@code to}? Returns null when the answer is not known
     * (unloaded target, async probe pending, or budget exhausted).
     */
    @Nullable
    public Boolean probeReach(BlockPos to) {
        if (!targetLoaded(this.f_26495_, to)) { statUnloaded++; return null; }
        if (AsyncNav.enabled()) {
            AsyncNav.Task pt = probeTask;
            // Only a finished probe for this exact position is collected; a probe for another
            // position is left for its own caller.
            if (pt != null && pt.isDone() && pt.probeOrigin.equals(to)) {
                probeTask = null;
                if (pt.usedDeep) statDeep++;
                Path p = pt.result();
                return p != null && p.m_77403_();
            }
            probing = true;
            probeRequestPos = to;
            try {
                // Called with probing set so that, when the superclass reaches the m_148222_
                // override, probeFunnel queues the probe instead of a nav task.
                super.m_7864_(to, 0);
            } finally {
                probing = false;
                probeRequestPos = null;
            }
            return null;
        }
        // Example with budget 24: the first probe costs 2, its deep retry 12 in total; a second
        // probe reaches 14, then 24; a third is denied at 26.
        if (probeUsed + 2 > PROBE_BUDGET) { statDenied++; return null; }
        probeUsed += 2;
        statPaths++;
        // The probe must not disturb the current path and target.
        Path savedPath = this.f_26496_;
        Object savedTarget;
        Object savedReach;
        try {
            savedTarget = TARGET_POS.get(this);
            savedReach = REACH_RANGE.get(this);
        } catch (IllegalAccessException e) {
            // Returns before the path is cleared, so nothing needs restoring.
            return null;
        }
        this.f_26496_ = null;
        try {
            Path p = super.m_7864_(to, 0);
            if (p != null && p.m_77403_()) return true;
            // Without room for the deep retry, the answer is unknown rather than false.
            if (probeUsed + 10 > PROBE_BUDGET) return null;
            probeUsed += 10;
            statDeep++;
            // Probes retry at baseMult * 4, less than the DEEP_MULT used by deepen.
            super.m_26529_(baseMult * 4.0F);
            try {
                p = super.m_7864_(to, 0);
            } finally { super.m_26529_(baseMult); }
            return p != null && p.m_77403_();
        } finally {
            this.f_26496_ = savedPath;
            try {
                TARGET_POS.set(this, savedTarget);
                REACH_RANGE.set(this, savedReach);
            } catch (IllegalAccessException ignored) {}
        }
    }

    @Override
    public boolean m_26519_(double x, double y, double z, double speedModifier) {
        lastMoveSpeed = speedModifier;
        // A swarm slot overrides the requested destination, then a siege detour, and only then the
        // requested point itself.
        Vec3 slot = resolveSlot();
        if (slot != null) return super.m_26519_(slot.f_82479_, slot.f_82480_, slot.f_82481_, speedModifier);
        Vec3 detour = detourIfBesieging(x, y, z);
        if (detour != null) return super.m_26519_(detour.f_82479_, detour.f_82480_, detour.f_82481_, speedModifier);
        return super.m_26519_(x, y, z, speedModifier);
    }

    @Override
    public boolean m_5624_(Entity entity, double speedModifier) {
        lastMoveSpeed = speedModifier;
        Vec3 slot = resolveSlot();
        // Slot and detour are fixed coordinates, so the entity version follows a point rather than
        // the entity in those cases.
        if (slot != null) return super.m_26519_(slot.f_82479_, slot.f_82480_, slot.f_82481_, speedModifier);
        Vec3 detour = detourIfBesieging(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        if (detour != null) return super.m_26519_(detour.f_82479_, detour.f_82480_, detour.f_82481_, speedModifier);
        return super.m_5624_(entity, speedModifier);
    }

    /** While our faction besieges a city but is not yet assaulting, route around the city instead of through it. */
    @Nullable
    private Vec3 detourIfBesieging(double x, double y, double z) {
        if (this.f_26495_ instanceof ServerLevel sl) {
            // Only an operation within 300 blocks of the owner, run by the owner's faction and not
            // assaulting, causes a detour.
            SiegeDirector.Operation op = SiegeDirector.operationNear(sl, this.owner.m_20183_(), 300.0);
            if (op != null && this.owner.getFactionId() == op.faction && !op.phase.assaulting()) {
                BlockPos via = SiegeWorks.detourAround(op.center, op.cityRadius, this.owner.m_20182_(), new Vec3(x, y, z));
                // No waypoint from detourAround means the caller moves directly.
                if (via == null) return null;
                // Ground height from the heightmap, with x and z centred in the block.
                int gy = sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, via.m_123341_(), via.m_123343_());
                return new Vec3(via.m_123341_() + 0.5, gy, via.m_123343_() + 0.5);
            }
        }
        return null;
    }

    /** The mob's swarm slot on the circle around its current target, if it has one. */
    private Vec3 resolveSlot() {
        if (!this.owner.hasSwarmSlot()) return null;
        LivingEntity target = this.owner.m_5448_();
        if (target == null) return null;
        double angle = this.owner.getSwarmSlotAngle();
        double radius = this.owner.getSwarmSlotRadius();
        // Point at angle radians and the given radius from the target, at the target's height;
        // e.g. angle 0, radius 3 is 3 blocks east on x.
        return new Vec3(target.m_20185_() + Math.cos(angle) * radius, target.m_20186_(), target.m_20189_() + Math.sin(angle) * radius);
    }
}
