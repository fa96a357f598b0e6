// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.control;

public class LookControl {
    public int f_186068_;
    public LookControl() {}
    public LookControl(net.minecraft.world.entity.monster.Monster a0) {}
    public void m_8128_() {}
    public java.util.Optional<java.lang.Float> m_180896_() { return null; }
    public java.util.Optional<java.lang.Float> m_180897_() { return null; }
}
