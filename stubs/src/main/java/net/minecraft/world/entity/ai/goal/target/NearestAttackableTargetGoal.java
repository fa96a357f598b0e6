// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal.target;

public class NearestAttackableTargetGoal<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.world.entity.ai.goal.target.TargetGoal {
    public net.minecraft.world.entity.Mob f_26135_;
    public java.lang.Class<T> f_26048_;
    public net.minecraft.world.entity.ai.targeting.TargetingConditions f_26051_;
    public net.minecraft.world.entity.LivingEntity f_26050_;
    public NearestAttackableTargetGoal() {}
    public NearestAttackableTargetGoal(net.minecraft.world.entity.Mob a0, java.lang.Class<T> a1, boolean a2) {}
    public NearestAttackableTargetGoal(net.minecraft.world.entity.Mob a0, java.lang.Class<T> a1, boolean a2, java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> a3) {}
    public NearestAttackableTargetGoal(net.minecraft.world.entity.Mob a0, java.lang.Class<T> a1, int a2, boolean a3, boolean a4, java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> a5) {}
    public boolean m_8036_() { return false; }
    protected void m_26073_() {}
    public double m_7623_() { return 0.0; }
}
