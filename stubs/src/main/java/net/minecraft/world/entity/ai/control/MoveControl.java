// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.control;

public class MoveControl {
    public net.minecraft.world.entity.Entity f_24974_;
    public net.minecraft.world.entity.ai.control.MoveControl.Operation f_24981_;
    public double f_24978_;
    public int f_24975_;
    public int f_24976_;
    public int f_24977_;
    public MoveControl() {}
    public MoveControl(java.lang.Object a0) {}
    public void m_8126_() {}
    public void m_6849_(double a0, double a1, double a2, double a3) {}
    public boolean m_24995_() { return false; }
    public double m_25000_() { return 0.0; }
    public double m_25002_() { return 0.0; }
    public double m_24999_() { return 0.0; }
    public double m_25001_() { return 0.0; }
    public float m_24991_(float a0, float a1, float a2) { return 0.0F; }
    public static class Operation {
        public static net.minecraft.world.entity.ai.control.MoveControl.Operation MOVE_TO = null;
        public static net.minecraft.world.entity.ai.control.MoveControl.Operation WAIT = null;
        public static net.minecraft.world.entity.ai.control.MoveControl.Operation JUMPING = null;
        public Operation() {}
    }
}
