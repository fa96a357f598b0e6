// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
    public GoalSelector() {}
    public void m_25352_(int a0, net.minecraft.world.entity.ai.goal.Goal a1) {}
    public java.util.Set<net.minecraft.world.entity.ai.goal.WrappedGoal> m_148105_() { return null; }
    public void m_25363_(net.minecraft.world.entity.ai.goal.Goal a0) {}
    public void m_262460_(java.util.function.Predicate<net.minecraft.world.entity.ai.goal.Goal> a0) {}
    public java.util.stream.Stream<net.minecraft.world.entity.ai.goal.WrappedGoal> m_25386_() { return null; }
}
