// Stand-in for Minecraft's GoalSelector (host class; no registry serves Minecraft): a mob's goals with their priorities, run each server tick: goals stop, start by priority where their controls are free, and tick.
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
    private final java.util.Set<net.minecraft.world.entity.ai.goal.WrappedGoal> goals = new java.util.LinkedHashSet<>();
    // The running goal that holds each control (flag).
    private final java.util.Map<net.minecraft.world.entity.ai.goal.Goal.Flag, net.minecraft.world.entity.ai.goal.WrappedGoal> holders = new java.util.EnumMap<>(Goal.Flag.class);

    public GoalSelector() {}
    public void m_25352_(int a0, net.minecraft.world.entity.ai.goal.Goal a1) { goals.add(new WrappedGoal(a0, a1)); }
    public java.util.Set<net.minecraft.world.entity.ai.goal.WrappedGoal> m_148105_() { return goals; }
    public void m_25363_(net.minecraft.world.entity.ai.goal.Goal a0) { m_262460_(g -> g == a0); }
    /** Removes the goals the predicate accepts, stopping those that run. */
    public void m_262460_(java.util.function.Predicate<net.minecraft.world.entity.ai.goal.Goal> a0) {
        for (WrappedGoal w : new java.util.ArrayList<>(goals)) {
            if (!a0.test(w.m_26015_())) continue;
            goals.remove(w);
            if (w.m_7620_()) w.m_8041_();
        }
    }
    public java.util.stream.Stream<net.minecraft.world.entity.ai.goal.WrappedGoal> m_25386_() { return goals.stream().filter(WrappedGoal::m_7620_); }

    /**
     * The full update: each running goal that may not go on (canContinueToUse, m_8045_) stops; then, by priority
     * (the lower number first, equal ones in the order added), each idle goal whose controls no running goal of
     * the same or a better priority holds, and that can start (canUse, m_8036_), makes the holders of those
     * controls stop, takes them and starts. Then the running goals tick.
     */
    public void tick() {
        for (WrappedGoal w : new java.util.ArrayList<>(goals)) {
            if (w.m_7620_() && !w.m_8045_()) w.m_8041_();
        }
        java.util.List<WrappedGoal> byPriority = new java.util.ArrayList<>(goals);
        byPriority.sort(java.util.Comparator.comparingInt(WrappedGoal::m_26012_));
        for (WrappedGoal w : byPriority) {
            if (w.m_7620_() || !goals.contains(w) || !controlsFreeFor(w) || !w.m_8036_()) continue;
            for (Goal.Flag f : w.m_7684_()) {
                WrappedGoal holder = holders.get(f);
                if (holder != null && holder != w) holder.m_8041_();
                holders.put(f, w);
            }
            w.m_8056_();
        }
        tickRunningGoals(false);
    }

    /** Whether each control the goal needs is free or held by a running goal of a worse (higher) priority number. */
    private boolean controlsFreeFor(WrappedGoal w) {
        for (Goal.Flag f : w.m_7684_()) {
            WrappedGoal holder = holders.get(f);
            if (holder != null && holder.m_7620_() && holder.m_26012_() <= w.m_26012_()) return false;
        }
        return true;
    }

    /** Ticks the running goals; with {@code everyTickOnly}, only those that ask to tick every server tick (m_183429_). */
    public void tickRunningGoals(boolean everyTickOnly) {
        for (WrappedGoal w : new java.util.ArrayList<>(goals)) {
            if (w.m_7620_() && (!everyTickOnly || w.m_183429_())) w.m_8037_();
        }
    }
}
