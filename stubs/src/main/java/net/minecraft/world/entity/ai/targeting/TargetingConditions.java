// Stand-in for Minecraft's TargetingConditions (host class; no registry serves Minecraft): what a target must meet; its setters return it, the checks are plain.
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
    public TargetingConditions() {}
    public static net.minecraft.world.entity.ai.targeting.TargetingConditions m_148352_() { return new TargetingConditions(); }
    public static net.minecraft.world.entity.ai.targeting.TargetingConditions m_148353_() { return new TargetingConditions(); }
    public boolean m_26885_(net.minecraft.world.entity.Mob a0, net.minecraft.world.entity.LivingEntity a1) { return false; }
    public net.minecraft.world.entity.ai.targeting.TargetingConditions m_148355_() { return this; }
    public net.minecraft.world.entity.ai.targeting.TargetingConditions m_26883_(double a0) { return this; }
    public net.minecraft.world.entity.ai.targeting.TargetingConditions m_26888_(java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> a0) { return this; }
    public net.minecraft.world.entity.ai.targeting.TargetingConditions m_26893_() { return this; }
}
