// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
    public GoalSelector() {}
    public void m_25352_(int a0, java.lang.Object a1) {}
    public int m_148105_() { return 0; }
    public void m_262460_(java.util.function.Predicate a0) {}
    public java.lang.Object m_25386_() { return null; }
}
