// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen.carver;

public class CarvingContext {
    public CarvingContext() {}
    public int m_142201_() { return 0; }
    public int m_142208_() { return 0; }
}
