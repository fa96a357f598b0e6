// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.sensing;

public class Sensing {
    public Sensing() {}
    public boolean m_148306_(net.minecraft.world.entity.Entity a0) { return false; }
}
