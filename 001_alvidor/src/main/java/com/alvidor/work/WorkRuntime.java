package com.alvidor.work;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

/**
 * One worker's run of a {@link WorkPlan}: which task is active, which are on
 * cooldown, and a stall watchdog. The order of the tasks is the plan's order.
 *
 * <p>When a task is done the run starts over from the worker's offset. With
 * SELECT {@code ALL} it instead moves on by one task each time.
 */
public final class WorkRuntime {

    /**
     * 100 ticks, which is 5 seconds at the 20 ticks per second that describe() divides by.
     * STALL_TICKS is 3600 ticks, or 3 minutes.
     */
    private static final long NO_WORK_CD = 20 * 5;

    @Nullable private WorkPlan plan;

    /**
     * The graph the plan was compiled from, compared by identity: a different
     * graph may carry the same version number.
     */
    @Nullable private WorkGraph.Graph planGraph;
    private int index;               // current task in the plan
    /**
     * Indexed like plan.tasks and always the same length. Each entry is the game time at which the
     * task becomes free again; 0 means free now.
     */
    private long[] cooldown = new long[0];
    // The per-worker starting task, derived from the worker id so that
    // workers on the same plan start at different tasks.
    private int offset;

    // ---- Stall watchdog --------------------------------------------------
    //
    // A task that stays active for STALL_TICKS is put on cooldown and the
    // worker moves on to the next one.

    static final long STALL_TICKS = 20L * 60 * 3;   // 3 min
    /**
     * -1 means no task is being watched.
     */
    private int watchIndex = -1;
    private long watchSince;
    public int stalls;
    /** Why the worker is busy, and why it found no work (WorkDispatch diagnostics). */
    public String busyWhy = "", idleWhy = "";
    @Nullable private WorkPlan.WorkTask stallReport;

    /** Returns and clears the last task dropped by the stall watchdog. */
    @Nullable
    public WorkPlan.WorkTask takeStall() {
        WorkPlan.WorkTask t = stallReport;
        stallReport = null;
        return t;
    }

    /**
     * The plan as a list of lines: each task with the cursor and its
     * remaining cooldown, then the mode, how long the active task has been
     * held, and the stall count.
     */
    public List<String> describe(long now) {
        List<String> out = new ArrayList<>();
        if (plan == null || plan.isEmpty()) {
            out.add("план пуст — граф бойцом не управляет");
            return out;
        }
        for (int i = 0; i < plan.tasks.size(); i++) {
            WorkPlan.WorkTask t = plan.tasks.get(i);
            long cd = Math.max(0, cooldown[i] - now);
            out.add((i == index ? "→ " : "  ") + i + ". " + t.kind()
                    + " @" + (t.pos() == null ? "любой" : t.pos().m_123344_())
                    + (cd > 0 ? (" пауза " + cd / 20 + " с") : ""));
        }
        out.add("режим " + plan.mode + ", висит на активной " + (heldFor(now) / 20)
                + " с, срывов сторожем " + stalls);
        return out;
    }

    /** Ticks the watched task has been active, or 0 if none is watched. */
    public long heldFor(long now) {
        return watchIndex < 0 ? 0 : now - watchSince;
    }

    /** Sets the starting task offset; negative values become 0. */
    void setOffset(int v) {
        offset = Math.max(0, v);
    }

    /** Compiles (or returns the cached) plan for {@code workerId}. */
    public WorkPlan plan(@Nullable WorkGraph.Graph g, ServerLevel level, UUID workerId, @Nullable UUID owner) {
        int version = g == null ? 0 : g.version();
        // Recompiles when the graph object or its version changes. A null graph gives version 0,
        // which matches EMPTY, so it is not recompiled each call.
        if (plan == null || planGraph != g || plan.version != version) {
            plan = WorkPlanner.compile(g, level, workerId, owner);
            planGraph = g;
            // floorMod keeps the offset in range even for a negative hash code. For example, a
            // hash of -7 with 3 tasks gives 2.
            setOffset(plan.tasks.isEmpty() ? 0 : Math.floorMod(workerId.hashCode(), plan.tasks.size()));
            index = offset;
            // A new array clears every cooldown from the previous plan.
            cooldown = new long[plan.tasks.size()];
        }
        return plan;
    }

    /** Whether a non-empty plan drives this worker. */
    public boolean isDriven() { return plan != null && !plan.isEmpty(); }

    /** The first task from the cursor that is not on cooldown, or null. */
    @Nullable
    public WorkPlan.WorkTask active(ServerLevel level) { return active(level.m_46467_()); }

    @Nullable
    public WorkPlan.WorkTask active(long now) {
        if (plan == null || plan.isEmpty()) return null;
        int n = plan.tasks.size();
        for (int step = 0; step < n; step++) {
            int i = (index + step) % n;
            if (cooldown[i] <= now) {
                index = i;
                // Moving to a different task restarts the stall clock.
                if (i != watchIndex) { watchIndex = i; watchSince = now; }
                else if (now - watchSince >= STALL_TICKS) {
                    // Held too long: put it to sleep and move on.
                    cooldown[i] = now + NO_WORK_CD;
                    stalls++;
                    stallReport = plan.tasks.get(i);
                    index = (i + 1) % n;
                    watchIndex = -1;
                    // The stalled task is now on cooldown and the watch is cleared, so this second
                    // call returns another task, or null.
                    return active(now);
                }
                return plan.tasks.get(i);
            }
        }
        // Every task is on cooldown: the cursor stays where it was.
        return null;
    }

    /** Like {@link #active}, but without moving the cursor or the watchdog. */
    @Nullable
    public WorkPlan.WorkTask peekActive(ServerLevel level) {
        if (plan == null || plan.isEmpty()) return null;
        long now = level.m_46467_();
        int n = plan.tasks.size();
        for (int step = 0; step < n; step++) {
            int i = (index + step) % n;
            if (cooldown[i] <= now) return plan.tasks.get(i);
        }
        return null;
    }

    public void noWork(ServerLevel level) { noWork(level.m_46467_()); }

    /** Nothing to do here right now — put this task to sleep and look elsewhere. */
    public void noWork(long now) {
        if (plan == null || plan.isEmpty()) return;
        // The cooldown goes on the task at the cursor, which is whatever active() last settled on.
        cooldown[index] = now + NO_WORK_CD;
        index = (index + 1) % plan.tasks.size();
        watchIndex = -1;
    }

    /** The current plan, or {@code null} if none compiled yet. */
    @Nullable
    public WorkPlan currentPlan() { return plan; }

    /** Seeds the plan directly, bypassing {@link #plan}'s cache. */
    void setPlan(@Nullable WorkPlan p) {
        plan = p;
        index = offset;
        cooldown = new long[p == null ? 0 : p.tasks.size()];
        // The offset may come from a plan of a different size, and the remainder keeps it in
        // range. planGraph is left unchanged, so plan() keeps this seeded plan only while the
        // graph and version still match.
        if (p != null && !p.tasks.isEmpty()) index = offset % p.tasks.size();
    }

    /**
     * The current task succeeded. Under SELECT ALL the cursor moves to the
     * next task; otherwise it goes back to the worker's offset.
     */
    public void done() {
        if (plan == null || plan.isEmpty()) return;
        watchIndex = -1;   // the next task starts its own watch
        // Outside ALL mode, every success sends the worker back to the tasks right after its
        // offset, which therefore take priority.
        index = (plan.mode == WorkNode.SelectMode.ALL)
                ? (index + 1) % plan.tasks.size()
                : offset % plan.tasks.size();
    }

    /** Forgets the cached plan so the next {@link #plan} call recompiles. */
    public void invalidate() {
        plan = null;
        planGraph = null;
        // The offset and cooldowns stay until the next plan() call replaces them.
        index = 0;
    }
}
