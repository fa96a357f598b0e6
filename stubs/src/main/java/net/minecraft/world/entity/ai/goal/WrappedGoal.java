// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal extends net.minecraft.world.entity.ai.goal.Goal {
    private net.minecraft.world.entity.ai.goal.Goal f_25994_;
    public WrappedGoal() {}
    public net.minecraft.world.entity.ai.goal.Goal m_26015_() { return null; }
    public boolean m_7620_() { return false; }
    public java.util.EnumSet<net.minecraft.world.entity.ai.goal.Goal.Flag> m_7684_() { return null; }
    public int m_26012_() { return 0; }
    public void m_8041_() {}
}
