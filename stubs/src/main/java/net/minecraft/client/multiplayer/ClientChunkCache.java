// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.multiplayer;

public class ClientChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    public ClientChunkCache() {}
    public net.minecraft.world.level.chunk.LevelChunk m_62227_(int a0, int a1, boolean a2) { return null; }
    public double m_8482_() { return 0.0; }
}
