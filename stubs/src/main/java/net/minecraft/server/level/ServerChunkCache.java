// Stand-in for Minecraft's ServerChunkCache (host class; no registry serves Minecraft): a level's chunk source, holding its generator;
// it says which chunks are loaded (the overworld's spawn chunks, a player's view, a ticket, within 2 of a forced chunk, or blocks or entities put into the level) and gives views of them.
package net.minecraft.server.level;

public class ServerChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    private final net.minecraft.world.level.chunk.ChunkGenerator generator;
    private final ServerLevel level;
    // The region tickets: each loads the chunks within its radius of its centre; the same ticket twice is one.
    private final java.util.Set<Ticket> tickets = new java.util.HashSet<>();
    private record Ticket(Object type, int x, int z, int radius, Object value) {}

    /** The chunk source of {@code level}, generating with {@code generator}. */
    public ServerChunkCache(ServerLevel level, net.minecraft.world.level.chunk.ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.f_8325_.f_140133_ = level;
    }

    /** getGenerator */
    public net.minecraft.world.level.chunk.ChunkGenerator m_8481_() { return generator; }

    /** Whether the chunk is loaded: within 11 chunks of the overworld's spawn, within the view distance of a player in the level, under a ticket, within 2 of a forced one, or holding blocks or entities put into the level. */
    public boolean hasChunk(int x, int z) {
        if (level == null) return false;
        for (Ticket t : tickets) if (Math.abs(t.x() - x) <= t.radius() && Math.abs(t.z() - z) <= t.radius()) return true;
        net.minecraft.world.level.ChunkPos spawn = level.spawnChunk();
        if (spawn != null && Math.abs(spawn.f_45578_ - x) <= 11 && Math.abs(spawn.f_45579_ - z) <= 11) return true;
        for (long f : level.m_8902_()) if (Math.abs(net.minecraft.world.level.ChunkPos.m_45592_(f) - x) <= 2 && Math.abs(net.minecraft.world.level.ChunkPos.m_45602_(f) - z) <= 2) return true;
        if (level.holdsPutThings(x, z)) return true;
        int view = level.m_7654_() == null ? 0 : level.m_7654_().m_6846_().m_11312_();
        for (ServerPlayer p : level.m_6907_()) {
            net.minecraft.world.level.ChunkPos c = p.m_146902_();
            if (Math.abs(c.f_45578_ - x) <= view && Math.abs(c.f_45579_ - z) <= view) return true;
        }
        return false;
    }

    /** The loaded chunks, by their packed positions. */
    private java.util.Set<Long> loadedChunks() {
        java.util.Set<Long> out = new java.util.HashSet<>(level.chunksHoldingPutThings());
        int view = level.m_7654_() == null ? 0 : level.m_7654_().m_6846_().m_11312_();
        java.util.List<int[]> squares = new java.util.ArrayList<>();
        for (Ticket t : tickets) squares.add(new int[]{t.x(), t.z(), t.radius()});
        for (long f : level.m_8902_()) squares.add(new int[]{net.minecraft.world.level.ChunkPos.m_45592_(f), net.minecraft.world.level.ChunkPos.m_45602_(f), 2});
        net.minecraft.world.level.ChunkPos spawn = level.spawnChunk();
        if (spawn != null) squares.add(new int[]{spawn.f_45578_, spawn.f_45579_, 11});
        for (ServerPlayer p : level.m_6907_()) squares.add(new int[]{p.m_146902_().f_45578_, p.m_146902_().f_45579_, view});
        for (int[] q : squares)
            for (int x = q[0] - q[2]; x <= q[0] + q[2]; x++)
                for (int z = q[1] - q[2]; z <= q[1] + q[2]; z++) out.add(net.minecraft.world.level.ChunkPos.m_45589_(x, z));
        return out;
    }
    /* members written from the mod's callers */
    /** chunkMap: the level's chunk map. */
    public final net.minecraft.server.level.ChunkMap f_8325_ = new net.minecraft.server.level.ChunkMap();
    /** getChunkNow: a view of the chunk over the level's blocks when it is loaded, else null (nothing is loaded for it). */
    public net.minecraft.world.level.chunk.LevelChunk m_7131_(int a0, int a1) { return hasChunk(a0, a1) ? new net.minecraft.world.level.chunk.LevelChunk(level, new net.minecraft.world.level.ChunkPos(a0, a1)) : null; }
    /** The number of loaded chunks. */
    public int m_8482_() { return level == null ? 0 : loadedChunks().size(); }
    /** addRegionTicket: loads the chunks within the radius of the centre until the ticket is removed. */
    public void m_8387_(java.lang.Object a0, net.minecraft.world.level.ChunkPos a1, int a2, net.minecraft.world.level.ChunkPos a3) { tickets.add(new Ticket(a0, a1.f_45578_, a1.f_45579_, a2, a3)); }
    public void m_8385_(net.minecraft.server.level.ServerPlayer a0) {}
    public void m_7587_(int a0, int a1, java.lang.Object a2, boolean a3) {}
    public void m_201698_(java.util.function.BooleanSupplier a0, boolean a1) {}
    /** removeRegionTicket: the same ticket (type, centre, radius, value) no longer loads its chunks. */
    public void m_8438_(java.lang.Object a0, net.minecraft.world.level.ChunkPos a1, int a2, net.minecraft.world.level.ChunkPos a3) { tickets.remove(new Ticket(a0, a1.f_45578_, a1.f_45579_, a2, a3)); }
    /* end of members written from callers */
}
