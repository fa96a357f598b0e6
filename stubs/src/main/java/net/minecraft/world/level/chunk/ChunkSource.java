// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.chunk;

public class ChunkSource {
    public ChunkSource() {}
    public net.minecraft.world.level.chunk.LevelChunk m_7131_(int a0, int a1) { return null; }
}
