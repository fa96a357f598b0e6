// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal.target;

/**
 * Now and then (one check in half its interval, at random) the mob looks for the nearest entity of the target kind
 * that meets the combat conditions (in sight, within its follow range, passing the selector) and takes it as its
 * target; the target goal keeps it while it holds.
 */
public class NearestAttackableTargetGoal<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.world.entity.ai.goal.target.TargetGoal {
    public net.minecraft.world.entity.Mob f_26135_;
    public java.lang.Class<T> f_26048_;
    public net.minecraft.world.entity.ai.targeting.TargetingConditions f_26051_;
    public net.minecraft.world.entity.LivingEntity f_26050_;
    private int randomInterval;
    public NearestAttackableTargetGoal() {}
    public NearestAttackableTargetGoal(net.minecraft.world.entity.Mob a0, java.lang.Class<T> a1, boolean a2) { this(a0, a1, 10, a2, false, null); }
    public NearestAttackableTargetGoal(net.minecraft.world.entity.Mob a0, java.lang.Class<T> a1, boolean a2, java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> a3) { this(a0, a1, 10, a2, false, a3); }
    public NearestAttackableTargetGoal(net.minecraft.world.entity.Mob a0, java.lang.Class<T> a1, int a2, boolean a3, boolean a4, java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> a5) {
        super(a0, a3);
        f_26135_ = a0;
        f_26048_ = a1;
        randomInterval = (a2 + 1) / 2;
        m_7021_(java.util.EnumSet.of(net.minecraft.world.entity.ai.goal.Goal.Flag.TARGET));
        f_26051_ = net.minecraft.world.entity.ai.targeting.TargetingConditions.m_148352_().m_26883_(m_7623_()).m_26888_(a5);
    }
    public boolean m_8036_() {
        if (randomInterval > 0 && f_26135_.m_217043_().m_188503_(randomInterval) != 0) return false;
        m_26073_();
        return f_26050_ != null;
    }
    /** Finds the nearest entity of the target kind (players among the level's players, others within the follow range, 4 up and down) that meets the conditions. */
    protected void m_26073_() {
        double range = m_7623_();
        java.util.List<? extends net.minecraft.world.entity.LivingEntity> candidates = f_26048_ == net.minecraft.world.entity.player.Player.class || f_26048_ == net.minecraft.server.level.ServerPlayer.class
                ? f_26135_.m_9236_().m_6907_()
                : f_26135_.m_9236_().m_6443_(f_26048_, f_26135_.m_20191_().m_82377_(range, 4.0, range), e -> true);
        f_26050_ = null;
        double best = Double.MAX_VALUE;
        for (net.minecraft.world.entity.LivingEntity e : candidates) {
            double d = e.m_20275_(f_26135_.m_20185_(), f_26135_.m_20188_(), f_26135_.m_20189_());
            if (d < best && f_26051_.m_26885_(f_26135_, e)) {
                best = d;
                f_26050_ = e;
            }
        }
    }
    /** Starts: the found entity becomes the mob's target. */
    public void m_8056_() {
        f_26135_.m_6710_(f_26050_);
        super.m_8056_();
    }
}
