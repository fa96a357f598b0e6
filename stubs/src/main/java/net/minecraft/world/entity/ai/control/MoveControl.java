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
    /** The control's tick (no movement is applied here). */
    public void m_8126_() {}
    /** Where the mob wants to go and at what speed modifier: the control now moves to it. */
    public void m_6849_(double a0, double a1, double a2, double a3) { f_24975_ = a0; f_24976_ = a1; f_24977_ = a2; f_24978_ = a3; f_24981_ = Operation.MOVE_TO; }
    public boolean m_24995_() { return f_24981_ == Operation.MOVE_TO; }
    public double m_25000_() { return f_24975_; }
    public double m_25002_() { return f_24977_; }
    public double m_24999_() { return f_24978_; }
    public double m_25001_() { return f_24976_; }
    public float m_24991_(float a0, float a1, float a2) { return 0.0F; }
    public enum Operation {
        WAIT, MOVE_TO, JUMPING
    }
}
