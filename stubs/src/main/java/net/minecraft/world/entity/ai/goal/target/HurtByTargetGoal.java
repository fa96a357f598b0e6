// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal.target;

/**
 * A mob hurt by a living attacker takes it as its target (each new hurt once); when told to, it calls the mobs of its
 * own class nearby that have no target to the same attacker.
 */
public class HurtByTargetGoal extends net.minecraft.world.entity.ai.goal.target.TargetGoal {
    public net.minecraft.world.entity.Mob f_26135_;
    private boolean alertSameType;
    private int timestamp;
    public HurtByTargetGoal() {}
    public HurtByTargetGoal(java.lang.Object a0) {
        super(a0, true);
        f_26135_ = (net.minecraft.world.entity.Mob) a0;
        m_7021_(java.util.EnumSet.of(net.minecraft.world.entity.ai.goal.Goal.Flag.TARGET));
    }
    public boolean m_8036_() {
        net.minecraft.world.entity.LivingEntity by = f_26135_.m_21188_();
        return by != null && by != f_26135_ && by.m_6084_() && f_26135_.m_21213_() != timestamp;
    }
    public void m_8056_() {
        net.minecraft.world.entity.LivingEntity by = f_26135_.m_21188_();
        f_26135_.m_6710_(by);
        timestamp = f_26135_.m_21213_();
        if (!alertSameType) return;
        double r = m_7623_();
        for (net.minecraft.world.entity.Mob other : f_26135_.m_9236_().m_6443_(f_26135_.getClass(), f_26135_.m_20191_().m_82377_(r, 10.0, r), o -> o != f_26135_ && o.m_5448_() == null))
            m_5766_(other, by);
    }
    public boolean m_8045_() { net.minecraft.world.entity.LivingEntity t = f_26135_.m_5448_(); return t != null && t.m_6084_(); }
    /** How far the mob follows a target: its follow range. */
    public double m_7623_() { return f_26135_.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_); }
    /** Calls another mob to the attacker. */
    protected void m_5766_(net.minecraft.world.entity.Mob a0, net.minecraft.world.entity.LivingEntity a1) { a0.m_6710_(a1); }
    /** The mob calls its own kind to its attacker. */
    public void m_26044_() { alertSameType = true; }
}
