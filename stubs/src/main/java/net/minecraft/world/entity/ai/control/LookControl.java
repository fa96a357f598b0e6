// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.control;

public class LookControl {
    public int f_186068_;
    public LookControl() {}
    public LookControl(net.minecraft.world.entity.Mob a0) {}
    public void m_8128_() {}
    public void m_148051_(net.minecraft.world.entity.Entity a0) {}
    public void m_24946_(double a0, double a1, double a2) {}
    public void m_24960_(net.minecraft.world.entity.Entity a0, float a1, float a2) {}
    public void m_24950_(double a0, double a1, double a2, float a3, float a4) {}
    public void m_24964_(net.minecraft.world.phys.Vec3 a0) {}
    public java.util.Optional<java.lang.Float> m_180896_() { return null; }
    public java.util.Optional<java.lang.Float> m_180897_() { return null; }
}
