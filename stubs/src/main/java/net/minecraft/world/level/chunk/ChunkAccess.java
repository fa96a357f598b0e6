// Stand-in for Minecraft's ChunkAccess (host class; no registry serves Minecraft), written from the mod's callers: a chunk; made over a level, it is a view of that level's blocks in the chunk.
package net.minecraft.world.level.chunk;

public class ChunkAccess {
    protected final net.minecraft.world.level.Level level;
    private final net.minecraft.world.level.ChunkPos pos;

    public ChunkAccess() { this(null, null); }
    /** A view of the chunk at {@code pos} over the blocks kept by {@code level}. */
    protected ChunkAccess(net.minecraft.world.level.Level level, net.minecraft.world.level.ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }
    public net.minecraft.world.level.ChunkPos m_7697_() { return pos; }
    /** The block state at the position: the level's. */
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos.MutableBlockPos a0) { return level == null ? null : level.m_8055_(a0); }
    public void m_6978_(net.minecraft.core.BlockPos.MutableBlockPos a0, net.minecraft.world.level.block.state.BlockState a1, boolean a2) {}
    /** The bottom of the build height: the level's. */
    public int m_141937_() { return level == null ? 0 : level.m_141937_(); }
    /** The index of the section holding the height. */
    public int m_151564_(int a0) { return (a0 >> 4) - (m_141937_() >> 4); }
    /** The sections, bottom up: views of the level's blocks in each 16-block slice of the build height. */
    public net.minecraft.world.level.chunk.LevelChunkSection[] m_7103_() {
        if (level == null) return new net.minecraft.world.level.chunk.LevelChunkSection[0];
        net.minecraft.world.level.chunk.LevelChunkSection[] out = new net.minecraft.world.level.chunk.LevelChunkSection[(level.m_151558_() - m_141937_()) >> 4];
        java.util.Set<net.minecraft.core.BlockPos> kept = level.blocksIn(pos.f_45578_, pos.f_45579_);
        for (int i = 0; i < out.length; i++) out[i] = new net.minecraft.world.level.chunk.LevelChunkSection(level, pos.f_45578_ << 4, (m_141937_() >> 4) + i << 4, pos.f_45579_ << 4, kept);
        return out;
    }
    public net.minecraft.world.level.chunk.LevelChunkSection m_183278_(int a0) { return m_7103_()[a0]; }
    public void m_8113_(net.minecraft.core.BlockPos a0) {}
    /** The height of the highest set block in the column (local x, z), or one below the bottom when none is set. */
    public int m_5885_(net.minecraft.world.level.levelgen.Heightmap.Types a0, int a1, int a2) {
        if (level == null) return m_141937_() - 1;
        return level.surfaceY((pos.f_45578_ << 4) + (a1 & 15), (pos.f_45579_ << 4) + (a2 & 15)) - 1;
    }
    /** The positions of the block entities in the chunk. */
    public java.util.Set<net.minecraft.core.BlockPos> m_5928_() { return level == null ? java.util.Set.of() : new java.util.HashSet<>(level.blockEntitiesIn(pos.f_45578_, pos.f_45579_).keySet()); }
}
