// Stand-in for Minecraft's TargetGoal (host class; no registry serves Minecraft): a goal that picks a target for its mob.
package net.minecraft.world.entity.ai.goal.target;

public class TargetGoal extends net.minecraft.world.entity.ai.goal.Goal {
    private net.minecraft.world.entity.Mob mob;
    private boolean mustSee;
    private int unseenTicks;
    public TargetGoal() {}
    public TargetGoal(java.lang.Object a0, boolean a1) { mob = (net.minecraft.world.entity.Mob) a0; mustSee = a1; }
    public boolean m_8036_() { return false; }
    public void m_8056_() { unseenTicks = 0; }
    /**
     * The target holds while the mob may attack it within its follow range and, where the goal must see it, while it
     * was seen within the last 30 checks (60 ticks: a selector checks running goals every other tick); it stays the
     * mob's target.
     */
    public boolean m_8045_() {
        net.minecraft.world.entity.LivingEntity target = mob.m_5448_();
        if (target == null || !mob.m_6779_(target)) return false;
        double range = m_7623_();
        if (mob.m_20280_(target) > range * range) return false;
        if (mustSee) {
            if (mob.m_142582_(target)) unseenTicks = 0;
            else if (++unseenTicks > 30) return false;
        }
        mob.m_6710_(target);
        return true;
    }
    /** On stop the mob drops its target. */
    public void m_8041_() { mob.m_6710_(null); }
    /** How far the mob follows a target: its follow range. */
    public double m_7623_() { return mob.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_); }
    /** Whether the goal's mob may take the entity as its target under the conditions. */
    public boolean m_26150_(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.entity.ai.targeting.TargetingConditions a1) { return a1.m_26885_(mob, a0); }
}
