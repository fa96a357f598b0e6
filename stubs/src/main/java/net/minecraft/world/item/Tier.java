// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class Tier {
    public Tier() {}
    public double m_6609_() { return 0.0; }
    public double m_6631_() { return 0.0; }
    public double m_6604_() { return 0.0; }
}
