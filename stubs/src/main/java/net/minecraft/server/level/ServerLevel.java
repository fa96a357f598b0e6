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
    /** Mojang name of the level's random (f_46441_), used by a few files. */
    public net.minecraft.util.RandomSource random = f_46441_;
    public boolean m_143340_(net.minecraft.core.BlockPos a0) { return false; }
    public long m_7328_() { return 0L; }
    public net.minecraft.world.level.block.state.BlockState m_8055_(java.lang.Object a0) { return m_8055_((net.minecraft.core.BlockPos) a0); }
    public void m_8602_(int a0, int a1, boolean a2) {}
    public net.minecraft.world.DifficultyInstance m_6436_(net.minecraft.core.BlockPos a0) { return null; }
    public net.minecraft.nbt.ListTag m_8902_() { return null; }
    public net.minecraft.core.RegistryAccess m_9598_() { return null; }
    public boolean m_143319_(long a0) { return false; }
    public net.minecraft.world.level.chunk.LevelChunk m_6325_(int a0, int a1) { return null; }
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager m_215082_() { return null; }
    public long getGameTime() { return m_46467_(); }
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos a0) { return m_8055_(a0); }
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int a0, int a1) { return null; }
    public java.lang.Object getBlockEntity(net.minecraft.core.BlockPos a0) { return m_7702_(a0); }
    public void m_8606_(int a0, int a1, boolean a2, boolean a3) {}
    public boolean m_7232_(int a0, int a1) { return false; }
    public void m_47205_(java.lang.Object a0) {}
    public void m_8733_(net.minecraft.core.BlockPos a0, float a1) {}
    public net.minecraft.core.BlockPos m_220360_() { return null; }
    public boolean m_46758_(net.minecraft.core.BlockPos a0) { return false; }
    public void m_8834_(net.minecraft.server.level.ServerPlayer a0) {}
    public void m_46865_(net.minecraft.core.BlockPos a0) {}
    public java.lang.Object m_6106_() { return null; }
    public void removeBlock(net.minecraft.core.BlockPos a0, boolean a1) { m_7471_(a0, a1); }
    public java.lang.Object getCurrentDifficultyAt(net.minecraft.core.BlockPos a0) { return null; }
    public void addFreshEntity(java.lang.Object a0) { m_7967_(a0); }
    /** Adds the entity to this level (the world-generation view's form of m_7967_). */
    public boolean m_7967_(net.minecraft.world.entity.Entity a0) { return super.m_7967_(a0); }
    public boolean m_46805_(net.minecraft.core.BlockPos a0) { return false; }
    public net.minecraft.world.level.border.WorldBorder m_6857_() { return new net.minecraft.world.level.border.WorldBorder(); }
    public net.minecraft.world.scores.Scoreboard m_6188_() { return null; }
    public int m_151560_() { return 0; }
    public int m_151559_() { return 0; }
    public boolean isAreaLoaded(net.minecraft.core.BlockPos a0, int a1) { return false; }
    public int m_45524_(net.minecraft.core.BlockPos a0, int a1) { return 0; }
    public int m_151564_(int a0) { return 0; }
    public boolean isPositionEntityTicking(net.minecraft.core.BlockPos a0) { return false; }
    public boolean m_8860_(net.minecraft.world.entity.Entity a0) { return false; }
    public net.minecraft.world.entity.player.Player m_45924_(int a0, int a1, int a2, double a3, boolean a4) { return nearestPlayer(a0, a1, a2, a3); }
    public void m_6801_(int a0, net.minecraft.core.BlockPos a1, int a2) {}
    public boolean m_201916_(net.minecraft.world.level.ChunkPos a0) { return false; }
    public void m_7696_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.ChestBlock a1, int a2, int a3) {}
    public void m_8767_(java.lang.Object a0, double a1, double a2, double a3, int a4, double a5, double a6, double a7, double a8) {}
    public java.lang.Object m_8624_(net.minecraft.server.level.ServerPlayer a0, java.lang.Record a1, boolean a2, double a3, double a4, double a5, int a6, double a7, double a8, double a9, double a10) { return null; }
    public void setBlock(net.minecraft.core.BlockPos a0, java.lang.Object a1, int a2) { m_7731_(a0, (net.minecraft.world.level.block.state.BlockState) a1, a2); }
    /** The world-generation forms (WorldGenLevel) read and set the same blocks. */
    public void m_7731_(java.lang.Object a0, net.minecraft.world.level.block.state.BlockState a1, int a2) { m_7731_((net.minecraft.core.BlockPos) a0, a1, a2); }
    public net.minecraft.world.level.block.entity.BlockEntity m_7702_(java.lang.Object a0) { return m_7702_((net.minecraft.core.BlockPos) a0); }

    public void m_143261_(net.minecraft.server.level.ServerPlayer a0, net.minecraft.world.entity.Entity.RemovalReason a1) {}
    public boolean m_183438_(long a0) { return false; }
    public boolean m_45914_(double a0, double a1, double a2, double a3) { return false; }
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types a0, int a1, int a2) { return m_6924_(a0, a1, a2); }
    /* end of members written from callers */

    // The level's chunk source, holding the generator it was bound to.
    private net.minecraft.server.level.ServerChunkCache chunkSource = new net.minecraft.server.level.ServerChunkCache();

    /** A level of the host's server, under its dimension key, generating with {@code generator}. */
    public ServerLevel(net.minecraft.server.MinecraftServer server, net.minecraft.resources.ResourceKey<Level> dimension, net.minecraft.world.level.chunk.ChunkGenerator generator) {
        this(server, dimension);
        this.chunkSource = new net.minecraft.server.level.ServerChunkCache(generator);
    }

    /** The chunk source; its generator is the one the level was made with (one without a biome source by default). */
    public net.minecraft.server.level.ServerChunkCache m_7726_() { return chunkSource; }
    /** The players in the level. */
    public java.util.List<net.minecraft.server.level.ServerPlayer> m_6907_() { return m_45976_(net.minecraft.server.level.ServerPlayer.class, null); }
    /** The entities that pass the type test: none are simulated. */
    public <T extends net.minecraft.world.entity.Entity> java.util.List<? extends T> m_143280_(net.minecraft.world.level.entity.EntityTypeTest<net.minecraft.world.entity.Entity, T> a0, java.util.function.Predicate<? super T> a1) { return new java.util.ArrayList<>(); }
}
