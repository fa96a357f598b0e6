// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.level;

public class ServerChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    public java.lang.Object f_8325_;
    public ServerChunkCache() {}
    public net.minecraft.world.level.chunk.LevelChunk m_7131_(int a0, int a1) { return null; }
    public int m_8482_() { return 0; }
    public void m_8387_(java.lang.Object a0, net.minecraft.world.level.ChunkPos a1, int a2, net.minecraft.world.level.ChunkPos a3) {}
    public net.minecraft.world.level.chunk.ChunkGenerator m_8481_() { return null; }
    public void m_8385_(net.minecraft.server.level.ServerPlayer a0) {}
    public void m_7587_(int a0, int a1, java.lang.Object a2, boolean a3) {}
    public void m_201698_(java.util.function.BooleanSupplier a0, boolean a1) {}
    public void m_8438_(java.lang.Object a0, net.minecraft.world.level.ChunkPos a1, int a2, net.minecraft.world.level.ChunkPos a3) {}
}
