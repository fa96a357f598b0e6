// Stand-in for Minecraft's ServerChunkCache (host class; no registry serves Minecraft): a level's chunk source, holding its generator; no chunks are loaded.
package net.minecraft.server.level;

public class ServerChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    private final net.minecraft.world.level.chunk.ChunkGenerator generator;

    public ServerChunkCache() { this(new net.minecraft.world.level.chunk.ChunkGenerator()); }

    /** A chunk source generating with {@code generator}. */
    public ServerChunkCache(net.minecraft.world.level.chunk.ChunkGenerator generator) { this.generator = generator; }

    /** getGenerator */
    public net.minecraft.world.level.chunk.ChunkGenerator m_8481_() { return generator; }
    /* members written from the mod's callers */
    public net.minecraft.server.level.ChunkMap f_8325_;
    public net.minecraft.world.level.chunk.LevelChunk m_7131_(int a0, int a1) { return null; }
    public int m_8482_() { return 0; }
    public void m_8387_(java.lang.Object a0, net.minecraft.world.level.ChunkPos a1, int a2, net.minecraft.world.level.ChunkPos a3) {}
    public void m_8385_(net.minecraft.server.level.ServerPlayer a0) {}
    public void m_7587_(int a0, int a1, java.lang.Object a2, boolean a3) {}
    public void m_201698_(java.util.function.BooleanSupplier a0, boolean a1) {}
    public void m_8438_(java.lang.Object a0, net.minecraft.world.level.ChunkPos a1, int a2, net.minecraft.world.level.ChunkPos a3) {}
    /* end of members written from callers */
}
