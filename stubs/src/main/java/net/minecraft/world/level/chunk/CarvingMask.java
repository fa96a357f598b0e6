// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.chunk;

public class CarvingMask {
    public CarvingMask() {}
    public void m_187585_(int a0, int a1, int a2) {}
}
