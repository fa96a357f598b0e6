// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal {
    public WrappedGoal() {}
    public net.minecraft.world.entity.ai.goal.Goal m_26015_() { return null; }
    public boolean m_7620_() { return false; }
    public net.minecraft.nbt.CompoundTag m_7684_() { return null; }
    public java.lang.Object m_26012_() { return null; }
    public void m_8041_() {}
}
