// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
    public TargetingConditions() {}
    public static net.minecraft.world.entity.ai.targeting.TargetingConditions m_148352_() { return null; }
    public static net.minecraft.world.entity.ai.targeting.TargetingConditions m_148353_() { return null; }
    public boolean m_26885_(net.minecraft.world.entity.Mob a0, net.minecraft.world.entity.LivingEntity a1) { return false; }
    public net.minecraft.world.entity.ai.targeting.TargetingConditions m_148355_() { return null; }
    public net.minecraft.world.entity.ai.targeting.TargetingConditions m_26883_(double a0) { return null; }
    public net.minecraft.world.entity.ai.targeting.TargetingConditions m_26888_(java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> a0) { return null; }
    public net.minecraft.world.entity.ai.targeting.TargetingConditions m_26893_() { return null; }
}
