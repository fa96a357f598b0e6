package com.alvidor.work;

import com.alvidor.diag.EventJournal;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.StationKind;
import com.alvidor.squad.SquadAiConfig;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Routing of the worker's graph orders to the station goals: a goal asks whether its mob has a
 *  work task for its station kind, reports when it has none or is done. */
public final class WorkDispatch {
    private WorkDispatch() {}

    /** The owner's work graph, or null if the mob has no owner. */
    @Nullable
    private static WorkGraph.Graph graphOf(KenshiMobBase mob, ServerLevel level) {
        UUID owner = mob.getOwnerUUID().orElse(null);
        return owner == null ? null : WorkGraph.get(level).peek(owner);
    }

    /** Is {@code mob} a city worker driven by its owner's work graph? Also (re)builds the plan. */
    public static boolean isDriven(KenshiMobBase mob, ServerLevel level) {
        // The city-worker check comes first, so other mobs never read the graph or replan.
        if (!SquadAiConfig.isCityWorker(mob, level)) return false;
        UUID owner = mob.getOwnerUUID().orElse(null);
        if (owner == null) return false;
        // The plan is rebuilt on every call, so taskFor and hasWorkNow each replan. A null graph
        // from peek is passed on as is.
        mob.work.plan(WorkGraph.get(level).peek(owner), level, mob.m_20148_(), owner);
        return mob.work.isDriven();
    }

    /** The work task for station `kind` for `mob` NOW, or null (not driven / no task / the task is not of this
     *  kind). Also reports a stall. */
    @Nullable
    public static WorkPlan.WorkTask taskFor(KenshiMobBase mob, ServerLevel level, StationKind kind) {
        if (!isDriven(mob, level)) return null;
        WorkPlan.WorkTask t = mob.work.active(level);
        // The stall is reported before the kind filter, so whichever station goal asks will
        // surface it, even when the task is not its kind.
        reportStall(mob, level);
        // A task of another kind gives null, so this goal stands aside for the goal of that kind.
        return t != null && t.kind() == kind ? t : null;
    }

    /** Stall watchdog: if the plan reports a stalled task, writes it to the event journal
     *  together with the currently running goals. Nothing else is changed. */
    private static void reportStall(KenshiMobBase mob, ServerLevel level) {
        WorkPlan.WorkTask st = mob.work.takeStall();
        if (st == null) return;
        // Names of the running goals.
        StringBuilder running = new StringBuilder();
        for (String g : mob.debugGoals())
            if (g.endsWith("←ИДЁТ")) running.append(g, 0, g.indexOf(" [")).append("; ");
        String owner = mob.getOwnerUUID().map(u -> {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(u);
            // An owner who is not online is shown by UUID.
            return p != null ? p.m_36316_().getName() : u.toString();
        }).orElse("?");
        // The "180 s" is literal text in the message, not read from any setting.
        EventJournal.write("work", "сторож: " + mob.m_7755_().getString() + " (" + owner
            + ") висел на " + st.kind() + " @" + (st.pos() == null ? "любой" : st.pos().m_123344_())
            + " дольше 180 с без отработки; голы: " + running + "; у " + mob.m_20183_().m_123344_()
            + ", срывов всего " + mob.work.stalls);
    }

    /** Is there a task for {@code mob} right now. */
    public static boolean hasWorkNow(KenshiMobBase mob, ServerLevel level) {
        return isDriven(mob, level) && mob.work.peekActive(level) != null;
    }

    public static void noWork(KenshiMobBase mob, ServerLevel level) { mob.work.noWork(level); }

    public static void done(KenshiMobBase mob) { mob.work.done(); }
}
