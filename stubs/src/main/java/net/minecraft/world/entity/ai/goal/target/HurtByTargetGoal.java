// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal.target;

public class HurtByTargetGoal extends net.minecraft.world.entity.ai.goal.target.TargetGoal {
    public net.minecraft.world.entity.Mob f_26135_;
    public HurtByTargetGoal() {}
    public HurtByTargetGoal(java.lang.Object a0) {}
    public boolean m_8045_() { return false; }
    public double m_7623_() { return 0.0; }
    public boolean m_8036_() { return false; }
    protected void m_5766_(net.minecraft.world.entity.Mob a0, net.minecraft.world.entity.LivingEntity a1) {}
    public void m_26044_() {}
    public java.lang.Enum temper(net.minecraft.world.entity.PathfinderMob a0) { return null; }
    public java.lang.Enum temper(net.minecraft.world.entity.Mob a0) { return null; }
}
