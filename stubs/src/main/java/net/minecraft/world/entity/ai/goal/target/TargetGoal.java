// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal.target;

public class TargetGoal extends net.minecraft.world.entity.ai.goal.Goal {
    public TargetGoal() {}
    public TargetGoal(java.lang.Object a0, boolean a1) {}
    public boolean m_8036_() { return false; }
    public void m_8056_() {}
    public boolean m_8045_() { return false; }
    public boolean m_26150_(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.entity.ai.targeting.TargetingConditions a1) { return false; }
}
