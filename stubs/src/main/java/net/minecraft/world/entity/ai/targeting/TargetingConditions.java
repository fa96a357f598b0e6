// Stand-in for Minecraft's TargetingConditions (host class; no registry serves Minecraft): what a target must meet: alive, not the looker, within the range, passing the selector, and in sight unless that check is off.
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
    private double range = -1.0;
    private java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> selector;
    private boolean checkSight = true;

    public TargetingConditions() {}
    /** Conditions for an attack target. */
    public static net.minecraft.world.entity.ai.targeting.TargetingConditions m_148352_() { return new TargetingConditions(); }
    /** Conditions for a target that is not attacked. */
    public static net.minecraft.world.entity.ai.targeting.TargetingConditions m_148353_() { return new TargetingConditions(); }
    /** Whether the target meets the conditions for the looker (null: no looker, so no range or sight check). */
    public boolean m_26885_(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.entity.LivingEntity a1) {
        if (a1 == null || a1 == a0 || !a1.m_6084_()) return false;
        if (selector != null && !selector.test(a1)) return false;
        if (a0 == null) return true;
        if (range > 0.0 && a0.m_20280_(a1) > range * range) return false;
        return !checkSight || a0.m_142582_(a1);
    }
    /** The form the mod calls, with a mob as the looker. */
    public boolean m_26885_(net.minecraft.world.entity.Mob a0, net.minecraft.world.entity.LivingEntity a1) { return m_26885_((net.minecraft.world.entity.LivingEntity) a0, a1); }
    /** Turns the line-of-sight check off. */
    public net.minecraft.world.entity.ai.targeting.TargetingConditions m_148355_() { checkSight = false; return this; }
    public net.minecraft.world.entity.ai.targeting.TargetingConditions m_26883_(double a0) { range = a0; return this; }
    public net.minecraft.world.entity.ai.targeting.TargetingConditions m_26888_(java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> a0) { selector = a0; return this; }
    /** Invisibility is not kept here, so there is nothing to turn off. */
    public net.minecraft.world.entity.ai.targeting.TargetingConditions m_26893_() { return this; }
}
