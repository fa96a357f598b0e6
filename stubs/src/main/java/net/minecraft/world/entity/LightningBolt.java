// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity;

public class LightningBolt extends net.minecraft.world.entity.Entity {
    public LightningBolt() {}
    public double m_20185_() { return 0.0; }
    public double m_20189_() { return 0.0; }
    public void m_6027_(double a0, double a1, double a2) {}
    public void m_20874_(boolean a0) {}
}
