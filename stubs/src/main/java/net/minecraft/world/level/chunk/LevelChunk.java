// Stand-in for Minecraft's LevelChunk (host class; no registry serves Minecraft): a loaded chunk of a level.
package net.minecraft.world.level.chunk;

public class LevelChunk extends net.minecraft.world.level.chunk.ChunkAccess {
    /* members written from the mod's callers */
    public java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.entity.BlockEntity> m_62954_() { return java.util.Map.of(); }
    public net.minecraft.world.level.ChunkPos m_7697_() { return null; }
    public int m_141937_() { return 0; }
    public net.minecraft.world.level.chunk.LevelChunkSection[] m_7103_() { return null; }
    public int m_151564_(int a0) { return 0; }
    public java.util.Set<net.minecraft.core.BlockPos> m_5928_() { return java.util.Set.of(); }
    public java.lang.Object m_7702_(net.minecraft.core.BlockPos a0) { return null; }
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos.MutableBlockPos a0) { return null; }
    public int m_5885_(net.minecraft.world.level.levelgen.Heightmap.Types a0, int a1, int a2) { return 0; }
    public java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.entity.BlockEntity> getBlockEntities() { return java.util.Map.of(); }
    /* end of members written from callers */
}
