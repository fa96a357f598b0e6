// Stand-in for Minecraft's LevelChunk (host class; no registry serves Minecraft): a loaded chunk of a level, a view of the level's blocks in it.
package net.minecraft.world.level.chunk;

public class LevelChunk extends net.minecraft.world.level.chunk.ChunkAccess {
    public LevelChunk() {}
    /** A view of the chunk at {@code pos} over the blocks kept by {@code level}. */
    public LevelChunk(net.minecraft.world.level.Level level, net.minecraft.world.level.ChunkPos pos) { super(level, pos); }
    /** The level the chunk is in. */
    public net.minecraft.world.level.Level m_62953_() { return level; }
    /* members written from the mod's callers */
    /** The block entities in the chunk, by position. */
    public java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.entity.BlockEntity> m_62954_() { return level == null ? java.util.Map.of() : level.blockEntitiesIn(m_7697_().f_45578_, m_7697_().f_45579_); }
    public java.lang.Object m_7702_(net.minecraft.core.BlockPos a0) { return level == null ? null : level.m_7702_(a0); }
    /* end of members written from callers */
}
