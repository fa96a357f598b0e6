// Stand-in for Minecraft's LevelChunk (host class; no registry serves Minecraft): a loaded chunk of a level.
package net.minecraft.world.level.chunk;

public class LevelChunk {
    /* members written from the mod's callers */
    public net.minecraft.world.entity.EquipmentSlot m_62954_() { return null; }
    public net.minecraft.world.level.ChunkPos m_7697_() { return null; }
    public int m_141937_() { return 0; }
    public net.minecraft.world.level.chunk.LevelChunkSection[] m_7103_() { return null; }
    public int m_151564_(int a0) { return 0; }
    public int m_5928_() { return 0; }
    public java.lang.Object m_7702_(net.minecraft.core.BlockPos a0) { return null; }
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos.MutableBlockPos a0) { return null; }
    public int m_5885_(net.minecraft.world.level.levelgen.Heightmap.Types a0, int a1, int a2) { return 0; }
    /* end of members written from callers */
}
