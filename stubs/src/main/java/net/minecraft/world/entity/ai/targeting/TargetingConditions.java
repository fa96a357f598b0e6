// Stand-in for Minecraft's TargetingConditions (host class; no registry serves Minecraft): what a target must meet: alive, not the looker, within the range (scaled by the target's visibility to the looker, at least 2, unless that test is off), passing the selector, and in sight unless that check is off.
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
    private double range = -1.0;
    private java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> selector;
    private boolean checkSight = true, testInvisible = true;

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
        double seen = range * (testInvisible ? a1.m_20968_(a0) : 1.0);
        if (range > 0.0 && a0.m_20280_(a1) > Math.max(seen, 2.0) * Math.max(seen, 2.0)) return false;
        return !checkSight || a0.m_142582_(a1);
    }
    /** The form the mod calls, with a mob as the looker. */
    public boolean m_26885_(net.minecraft.world.entity.Mob a0, net.minecraft.world.entity.LivingEntity a1) { return m_26885_((net.minecraft.world.entity.LivingEntity) a0, a1); }
    /** Turns the line-of-sight check off. */
    public net.minecraft.world.entity.ai.targeting.TargetingConditions m_148355_() { checkSight = false; return this; }
    public net.minecraft.world.entity.ai.targeting.TargetingConditions m_26883_(double a0) { range = a0; return this; }
    public net.minecraft.world.entity.ai.targeting.TargetingConditions m_26888_(java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> a0) { selector = a0; return this; }
    /** ignoreInvisibilityTesting: the range is not scaled by the target's visibility to the looker. */
    public net.minecraft.world.entity.ai.targeting.TargetingConditions m_26893_() { testInvisible = false; return this; }
}
