// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.control;

public class MoveControl {
    public net.minecraft.world.entity.Entity f_24974_;
    public net.minecraft.world.entity.ai.control.MoveControl.Operation f_24981_;
    public double f_24978_;
    public double f_24975_;
    public double f_24976_;
    public double f_24977_;
    public MoveControl() {}
    /** The control of this mob (kept in f_24974_); it waits until told where to go. */
    public MoveControl(java.lang.Object a0) { this.f_24974_ = (net.minecraft.world.entity.Entity) a0; this.f_24981_ = Operation.WAIT; }
    /**
     * The control's tick: told to move, the mob turns toward the wanted position (at most 90 degrees a tick) and takes
     * the speed modifier times its movement speed as its speed and forward input (its travel walks it); the order is
     * then used up (the navigation gives it again each step). A wanted position higher than the mob steps, and less
     * than a block (or its width) away across, makes it jump, and the control keeps the speed until it is on the
     * ground again. Waiting, the forward input is dropped.
     */
    public void m_8126_() {
        if (f_24981_ == Operation.MOVE_TO) {
            f_24981_ = Operation.WAIT;
            double dx = f_24975_ - f_24974_.m_20185_(), dz = f_24977_ - f_24974_.m_20189_(), dy = f_24976_ - f_24974_.m_20186_();
            if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
                f_24974_.m_21564_(0.0F);
                return;
            }
            f_24974_.m_146922_(m_24991_(f_24974_.m_146908_(), (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F, 90.0F));
            f_24974_.m_7910_((float) (f_24978_ * ((net.minecraft.world.entity.LivingEntity) f_24974_).m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_)));
            if (dy > f_24974_.getStepHeight() && dx * dx + dz * dz < Math.max(1.0F, f_24974_.m_20205_()) && f_24974_ instanceof net.minecraft.world.entity.Mob mob) {
                mob.m_21569_().m_24901_();
                f_24981_ = Operation.JUMPING;
            }
        } else if (f_24981_ == Operation.JUMPING) {
            if (f_24974_.m_20096_()) f_24981_ = Operation.WAIT;
            f_24974_.m_7910_((float) (f_24978_ * ((net.minecraft.world.entity.LivingEntity) f_24974_).m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_)));
        } else {
            f_24974_.m_21564_(0.0F);
        }
    }
    /** Where the mob wants to go and at what speed modifier: the control now moves to it. */
    public void m_6849_(double a0, double a1, double a2, double a3) { f_24975_ = a0; f_24976_ = a1; f_24977_ = a2; f_24978_ = a3; f_24981_ = Operation.MOVE_TO; }
    public boolean m_24995_() { return f_24981_ == Operation.MOVE_TO; }
    public double m_25000_() { return f_24975_; }
    public double m_25002_() { return f_24977_; }
    public double m_24999_() { return f_24978_; }
    public double m_25001_() { return f_24976_; }
    /** rotlerp: the angle a0 turned toward a1 by at most a2 degrees (the short way round). */
    public float m_24991_(float a0, float a1, float a2) {
        float turn = net.minecraft.util.Mth.m_14177_(a1 - a0);
        return a0 + Math.max(-a2, Math.min(a2, turn));
    }
    public enum Operation {
        WAIT, MOVE_TO, JUMPING
    }
}
