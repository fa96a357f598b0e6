package com.alvidor.work;

import com.alvidor.diag.EventJournal;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.StationKind;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Точка входа целей моба в план работ: выдаёт задачи, проверяет, актуальны ли они,
 * и записывает причины простоя.
 */
public final class WorkDispatch {

    private WorkDispatch() {}

    /** Граф работ работодателя моба или {@code null}, если работодателя нет. */
    @Nullable
    private static WorkGraph.Graph graphOf(KenshiMobBase mob, ServerLevel sl) {
        java.util.UUID owner = WorkSite.employer(mob);
        return owner == null ? null : WorkGraph.get(sl).peek(owner);
    }

    /** Ведёт ли моба план работ; заодно обновляет план по графу работодателя. */
    public static boolean isDriven(KenshiMobBase mob, ServerLevel sl) {
        // A mob without an employer is never driven, even if it counts as a worker.
        if (!WorkSite.isWorker(mob, sl)) return false;
        java.util.UUID owner = WorkSite.employer(mob);
        if (owner == null) return false;
        // The plan is rebuilt on every call, so taskFor and stillOn each re-plan before reading
        // it.
        mob.work.plan(WorkGraph.get(sl).peek(owner), sl, mob.m_20148_(), owner);
        return mob.work.isDriven();
    }

    /** Активная задача нужного вида или {@code null}; заодно сообщает о зависании. */
    @Nullable
    public static WorkPlan.WorkTask taskFor(KenshiMobBase mob, ServerLevel sl, StationKind kind) {
        if (!isDriven(mob, sl)) return null;
        WorkPlan.WorkTask t = mob.work.active(sl);
        // The stall is reported even when the active task is of another kind. Whichever goal polls
        // first writes the report.
        reportStall(mob, sl);
        return t != null && t.kind() == kind ? t : null;
    }

    /** Is there a task for {@code mob} right now. */
    public static boolean hasWorkNow(KenshiMobBase mob, ServerLevel sl) {
        return isDriven(mob, sl) && mob.work.peekActive(sl) != null;
    }

    /**
     * Почему моб сейчас занят не работой; {@code null}, если свободен.
     * Причина запоминается в {@code work.busyWhy}.
     */
    @Nullable
    public static String busyWhy(KenshiMobBase mob) {
        String why = null;
        // Priority is: lying down, then a living target, then warning, then arresting. Only the
        // first match is recorded.
        if (mob.isDown() || mob.isCrawling()) why = "лежит";
        else if (mob.m_5448_() != null && mob.m_5448_().m_6084_())
            why = "цель " + mob.m_5448_().m_6095_().m_147048_() + " в " + (int)mob.m_20270_(mob.m_5448_()) + " бл.";
        else if (mob.warnTargetId >= 0) why = "предупреждает";
        else if (mob.arrestTargetId >= 0) why = "арестует";
        // The empty string marks "free", so reportStall can test it with isEmpty().
        mob.work.busyWhy = why == null ? "" : why;
        return why;
    }

    /** Пишет в журнал событий отчёт о задаче, на которой моб завис: идущие цели, занятость и причину простоя. */
    private static void reportStall(KenshiMobBase mob, ServerLevel sl) {
        WorkPlan.WorkTask st = mob.work.takeStall();
        if (st == null) return;
        StringBuilder running = new StringBuilder();
        for (String g : mob.debugGoals())
            if (g.endsWith("←ИДЁТ")) running.append(g, 0, g.indexOf(" [")).append("; ");
        // The online player's name is used, falling back to the UUID string, or "?" when the mob
        // has no owner.
        String owner = mob.getOwnerUUID().map(u -> {
            ServerPlayer p = sl.m_7654_().m_6846_().m_11259_(u);
            return p != null ? p.m_36316_().getName() : u.toString();
        }).orElse("?");
        EventJournal.write("work", "сторож: " + mob.m_7755_().getString() + " (" + owner
            + ") висел на " + st.kind() + " @" + (st.pos() == null ? "любой" : st.pos().m_123344_())
            + " дольше 180 с без отработки; голы: " + running
            + "; занят: " + (mob.work.busyWhy.isEmpty() ? "нет" : mob.work.busyWhy)
            + "; нет работы: " + (mob.work.idleWhy.isEmpty() ? "-" : mob.work.idleWhy)
            + "; у " + mob.m_20183_().m_123344_() + ", срывов всего " + mob.work.stalls);
    }

    /**
     * Актуальна ли ещё работа этого вида на этом станке.
     *
     * @param at позиция станка; {@code null} — любая
     */
    public static boolean stillOn(KenshiMobBase mob, ServerLevel sl, StationKind kind, @Nullable BlockPos at) {
        if (!isDriven(mob, sl)) return false;
        WorkPlan.WorkTask now = mob.work.peekActive(sl);
        // A null task is treated as still on, so the current action is not interrupted.
        if (now == null) return true; // активной задачи нет — текущее действие не прерывается
        if (now.kind() != kind) return false;
        // A null position on either side matches any station.
        return at == null || now.pos() == null || now.pos().equals(at);
    }

    /**
     * skip(1) drops noWork's own frame, so it must be called directly from the idle goal; a helper
     * in between would be recorded instead.
     */
    public static void noWork(KenshiMobBase mob, ServerLevel sl) {
        // кадр, вызвавший noWork: простое имя класса и номер строки
        mob.work.idleWhy = StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst()
                .map(f -> f.getClassName().substring(f.getClassName().lastIndexOf('.') + 1) + ":" + f.getLineNumber())
                .orElse("?"));
        mob.work.noWork(sl);
    }

    public static void done(KenshiMobBase mob) { mob.work.done(); }
}
