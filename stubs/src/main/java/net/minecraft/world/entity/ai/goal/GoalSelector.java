// Stand-in for Minecraft's GoalSelector (host class; no registry serves Minecraft): a mob's goals, kept with their priorities as added (no goal is run here).
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
    private final java.util.Set<net.minecraft.world.entity.ai.goal.WrappedGoal> goals = new java.util.LinkedHashSet<>();

    public GoalSelector() {}
    public void m_25352_(int a0, net.minecraft.world.entity.ai.goal.Goal a1) { goals.add(new WrappedGoal(a0, a1)); }
    public java.util.Set<net.minecraft.world.entity.ai.goal.WrappedGoal> m_148105_() { return goals; }
    public void m_25363_(net.minecraft.world.entity.ai.goal.Goal a0) { m_262460_(g -> g == a0); }
    /** Removes the goals the predicate accepts, stopping those that run. */
    public void m_262460_(java.util.function.Predicate<net.minecraft.world.entity.ai.goal.Goal> a0) {
        goals.removeIf(w -> {
            if (!a0.test(w.m_26015_())) return false;
            if (w.m_7620_()) w.m_8041_();
            return true;
        });
    }
    public java.util.stream.Stream<net.minecraft.world.entity.ai.goal.WrappedGoal> m_25386_() { return goals.stream().filter(WrappedGoal::m_7620_); }
}
