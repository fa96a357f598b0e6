// Stand-in for Minecraft's ServerLevel (host class; no registry serves Minecraft): a world on the server; it keeps the entities added to it and ticks them each host tick.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level implements net.minecraft.world.level.ServerLevelAccessor, net.minecraft.world.level.WorldGenLevel {
    private final net.minecraft.server.MinecraftServer server;
    private final net.minecraft.resources.ResourceKey<Level> dimension;
    private final net.minecraft.world.level.storage.DimensionDataStorage dataStorage = new net.minecraft.world.level.storage.DimensionDataStorage();

    /** A level of the host's server, under its dimension key. */
    public ServerLevel(net.minecraft.server.MinecraftServer server, net.minecraft.resources.ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
    }

    protected ServerLevel() { this(null, null); }

    public net.minecraft.server.MinecraftServer m_7654_() { return server; }
    /** The server's game rules. */
    public net.minecraft.world.level.GameRules m_46469_() { return server.m_129900_(); }

    /** Mojang name of m_7654_, used by a few files. */
    public net.minecraft.server.MinecraftServer getServer() { return server; }


    public ServerLevel m_6018_() { return this; }

    public net.minecraft.resources.ResourceKey<Level> m_46472_() { return dimension; }

    /** The saved data of this level, kept in memory. */
    public net.minecraft.world.level.storage.DimensionDataStorage m_8895_() { return dataStorage; }

    /** Mojang name of m_46472_, used by a few files. */
    public net.minecraft.resources.ResourceKey<Level> dimension() { return dimension; }



    /** Every entity in the level. */
    public Iterable<Entity> m_8583_() {
        return levelEntities();
    }

    /** The entity with this UUID, or null. */
    public Entity m_8791_(UUID uuid) {
        for (Entity e : levelEntities()) if (e.m_20148_().equals(uuid)) return e;
        return null;
    }
    /* members written from the mod's callers */
    public boolean f_8564_;
    /** isPositionEntityTicking: entities tick where the chunk is loaded. */
    public boolean m_143340_(net.minecraft.core.BlockPos a0) { return m_7232_(a0.m_123341_() >> 4, a0.m_123343_() >> 4); }
    public long m_7328_() { return 0L; }
    public net.minecraft.world.level.block.state.BlockState m_8055_(java.lang.Object a0) { return m_8055_((net.minecraft.core.BlockPos) a0); }
    public net.minecraft.world.DifficultyInstance m_6436_(net.minecraft.core.BlockPos a0) { return null; }
    /** getForcedChunks: the packed positions of the chunks forced to stay loaded. */
    public it.unimi.dsi.fastutil.longs.LongSet m_8902_() { return forcedChunks; }
    private final it.unimi.dsi.fastutil.longs.LongSet forcedChunks = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    /** setChunkForced: forces the chunk to stay loaded, or lets it go; whether that changed anything. */
    public boolean m_8602_(int a0, int a1, boolean a2) { long k = net.minecraft.world.level.ChunkPos.m_45589_(a0, a1); return a2 ? forcedChunks.add(k) : forcedChunks.remove(k); }
    /** registryAccess: the server's registries (host.Worlds). */
    public net.minecraft.core.RegistryAccess m_9598_() { return host.Worlds.REGISTRIES; }
    /** areEntitiesLoaded: the entities of a loaded chunk are loaded. */
    public boolean m_143319_(long a0) { return m_7232_(net.minecraft.world.level.ChunkPos.m_45592_(a0), net.minecraft.world.level.ChunkPos.m_45602_(a0)); }
    /** getChunk: a view of the chunk over the level's blocks. */
    public net.minecraft.world.level.chunk.LevelChunk m_6325_(int a0, int a1) { return new net.minecraft.world.level.chunk.LevelChunk(this, new net.minecraft.world.level.ChunkPos(a0, a1)); }
    /** getStructureManager: the server's. */
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager m_215082_() { return server.m_236738_(); }
    /** setWeatherParameters: clear time, rain time, raining, thundering; the rain lasts its rain time in ticks. */
    public void m_8606_(int a0, int a1, boolean a2, boolean a3) { raining = a2; thundering = a3; rainTime = a1; }
    /** hasChunk: whether the chunk source has the chunk loaded. */
    public boolean m_7232_(int a0, int a1) { return chunkSource.hasChunk(a0, a1); }
    public void m_47205_(java.lang.Object a0) {}
    // The world spawn the level keeps (unset: the surface at 0, 0).
    private net.minecraft.core.BlockPos spawn;
    /** Sets the world spawn. */
    public void m_8733_(net.minecraft.core.BlockPos a0, float a1) { spawn = a0; }
    /** The chunk of the overworld's spawn, round which it keeps the chunks loaded (the host's START ticket, radius 11); null in another level. */
    net.minecraft.world.level.ChunkPos spawnChunk() { return !Level.f_46428_.equals(dimension) ? null : spawn == null ? new net.minecraft.world.level.ChunkPos(0, 0) : new net.minecraft.world.level.ChunkPos(spawn); }
    /** The world spawn. */
    public net.minecraft.core.BlockPos m_220360_() { return spawn != null ? spawn : new net.minecraft.core.BlockPos(0, m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, 0, 0), 0); }
    /** isRainingAt: it rains, the block sees the sky with nothing above it, and its biome has rain (precipitation, not cold). */
    public boolean m_46758_(net.minecraft.core.BlockPos a0) {
        if (!m_46471_() || !m_45527_(a0)) return false;
        net.minecraft.world.level.biome.Biome.ClimateSettings c = m_204166_(a0).m_203334_().getModifiedClimateSettings();
        return c.hasPrecipitation() && c.temperature() >= 0.15F;
    }
    /** addNewPlayer: the player is added to the level as an entity is. */
    public void m_8834_(net.minecraft.server.level.ServerPlayer a0) { m_7967_(a0); }
    public void m_46865_(net.minecraft.core.BlockPos a0) {}
    /** getLevelData: the level's data, over the level's own clock (setting its game time sets the level's). */
    public net.minecraft.world.level.storage.ServerLevelData m_6106_() { return levelData; }
    private final net.minecraft.world.level.storage.ServerLevelData levelData = this::setGameTime;
    /** Adds the entity to this level (the world-generation view's form of m_7967_). */
    public boolean m_7967_(net.minecraft.world.entity.Entity a0) { return super.m_7967_(a0); }
    public net.minecraft.world.level.border.WorldBorder m_6857_() { return new net.minecraft.world.level.border.WorldBorder(); }
    /** getScoreboard: the server's. */
    public net.minecraft.world.scores.Scoreboard m_6188_() { return server.m_129896_(); }
    public net.minecraft.world.level.border.WorldBorder getWorldBorder() { return new net.minecraft.world.level.border.WorldBorder(); }
    /** Whether every chunk within the range of the position is loaded. */
    public boolean isAreaLoaded(net.minecraft.core.BlockPos a0, int a1) { return m_46832_(a0.m_7918_(-a1, -a1, -a1), a0.m_7918_(a1, a1, a1)); }
    /** Mojang name of m_143340_, used by a few files. */
    public boolean isPositionEntityTicking(net.minecraft.core.BlockPos a0) { return m_143340_(a0); }
    /** tryAddFreshEntityWithPassengers: none added when the entity or one of its passengers is here already (by UUID); else all are. */
    public boolean m_8860_(net.minecraft.world.entity.Entity a0) {
        List<Entity> all = new java.util.ArrayList<>(List.of(a0));
        for (int i = 0; i < all.size(); i++) all.addAll(all.get(i).m_20197_());
        for (Entity e : all) if (m_8791_(e.m_20148_()) != null) return false;
        for (Entity e : all) m_7967_(e);
        return true;
    }
    public net.minecraft.world.entity.player.Player m_45924_(int a0, int a1, int a2, double a3, boolean a4) { return nearestPlayer(a0, a1, a2, a3); }
    public void m_6801_(int a0, net.minecraft.core.BlockPos a1, int a2) {}
    /** isNaturalSpawningAllowed: in a loaded chunk. */
    public boolean m_201916_(net.minecraft.world.level.ChunkPos a0) { return m_7232_(a0.f_45578_, a0.f_45579_); }
    public void m_7696_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.ChestBlock a1, int a2, int a3) {}
    public void m_8767_(java.lang.Object a0, double a1, double a2, double a3, int a4, double a5, double a6, double a7, double a8) {}
    /** sendParticles to one player in this level within 32 blocks of the point (512 when forced): sent over the player's connection. */
    public <T extends net.minecraft.core.particles.ParticleOptions> boolean m_8624_(net.minecraft.server.level.ServerPlayer a0, T a1, boolean a2, double a3, double a4, double a5, int a6, double a7, double a8, double a9, double a10) {
        double reach = a2 ? 512 : 32;
        if (a0.m_9236_() != this || a0.m_20275_(a3, a4, a5) >= reach * reach || a0.f_8906_ == null || a0.f_8906_.f_9742_ == null) return false;
        a0.f_8906_.f_9742_.send(new net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket(a1, a2, a3, a4, a5, (float) a7, (float) a8, (float) a9, (float) a10, a6));
        return true;
    }
    /** The world-generation forms (WorldGenLevel) read and set the same blocks. */
    public void m_7731_(java.lang.Object a0, net.minecraft.world.level.block.state.BlockState a1, int a2) { m_7731_((net.minecraft.core.BlockPos) a0, a1, a2); }
    public net.minecraft.world.level.block.entity.BlockEntity m_7702_(java.lang.Object a0) { return m_7702_((net.minecraft.core.BlockPos) a0); }
    public net.minecraft.world.level.material.FluidState m_6425_(net.minecraft.core.BlockPos.MutableBlockPos a0) { return m_6425_((net.minecraft.core.BlockPos) a0); }

    /** shouldTickBlocksAt: blocks tick where the chunk is loaded. */
    public boolean m_183438_(long a0) { return m_7232_(net.minecraft.world.level.ChunkPos.m_45592_(a0), net.minecraft.world.level.ChunkPos.m_45602_(a0)); }
    /** hasNearbyAlivePlayer: a player of the level within the range. */
    public boolean m_45914_(double a0, double a1, double a2, double a3) { return nearestPlayer(a0, a1, a2, a3) != null; }
    /* end of members written from callers */

    // The level's chunk source, holding the generator it was bound to.
    private net.minecraft.server.level.ServerChunkCache chunkSource = new net.minecraft.server.level.ServerChunkCache(this, new net.minecraft.world.level.chunk.ChunkGenerator());

    /** A level of the host's server, under its dimension key, generating with {@code generator}. */
    public ServerLevel(net.minecraft.server.MinecraftServer server, net.minecraft.resources.ResourceKey<Level> dimension, net.minecraft.world.level.chunk.ChunkGenerator generator) {
        this(server, dimension);
        this.chunkSource = new net.minecraft.server.level.ServerChunkCache(this, generator);
    }

    /**
     * The level's tick after its time: the scheduled block ticks that are due, the random ticks (in each 16-block section of a loaded chunk, three positions drawn
     * at random, the host's default speed; a randomly ticking block there ticks), then the entities' and block entities' ticks.
     */
    @Override
    public void tickEntities() {
        for (java.util.List<Object> t : dueBlockTicks()) {
            net.minecraft.core.BlockPos pos = (net.minecraft.core.BlockPos) t.get(0);
            net.minecraft.world.level.block.state.BlockState state = m_8055_(pos);
            if (state.m_60734_() == t.get(1)) state.m_60734_().m_213897_(state, this, pos, f_46441_);
        }
        for (long key : chunksHoldingPutThings()) {
            int cx = net.minecraft.world.level.ChunkPos.m_45592_(key), cz = net.minecraft.world.level.ChunkPos.m_45602_(key);
            if (!m_7232_(cx, cz)) continue;
            for (int section : new java.util.ArrayList<>(sectionsIn(cx, cz)))
                for (int i = 0; i < 3; i++) {
                    net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos((cx << 4) + f_46441_.m_188503_(16), (section << 4) + f_46441_.m_188503_(16), (cz << 4) + f_46441_.m_188503_(16));
                    net.minecraft.world.level.block.state.BlockState state = m_8055_(p);
                    if (state.m_60734_().m_6724_(state)) state.m_60734_().m_213898_(state, this, p, f_46441_);
                }
        }
        super.tickEntities();
    }

    /** The chunk source; its generator is the one the level was made with (one without a biome source by default). */
    public net.minecraft.server.level.ServerChunkCache m_7726_() { return chunkSource; }
    /** The players in the level. */
    public java.util.List<net.minecraft.server.level.ServerPlayer> m_6907_() {
        java.util.List<net.minecraft.server.level.ServerPlayer> out = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.player.Player p : levelPlayers()) if (p instanceof net.minecraft.server.level.ServerPlayer sp) out.add(sp);
        return out;
    }
    /** The entities that pass the type test: none are simulated. */
    public <T extends net.minecraft.world.entity.Entity> java.util.List<? extends T> m_143280_(net.minecraft.world.level.entity.EntityTypeTest<net.minecraft.world.entity.Entity, T> a0, java.util.function.Predicate<? super T> a1) { return new java.util.ArrayList<>(); }
}
