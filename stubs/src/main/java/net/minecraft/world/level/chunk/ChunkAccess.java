// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.chunk;

public class ChunkAccess {
    public ChunkAccess() {}
    public net.minecraft.world.level.ChunkPos m_7697_() { return null; }
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos.MutableBlockPos a0) { return null; }
    public void m_6978_(net.minecraft.core.BlockPos.MutableBlockPos a0, net.minecraft.world.level.block.state.BlockState a1, boolean a2) {}
    public int m_151564_(int a0) { return 0; }
    public net.minecraft.world.level.chunk.LevelChunkSection[] m_7103_() { return null; }
    public net.minecraft.world.level.chunk.LevelChunkSection m_183278_(int a0) { return null; }
    public void m_8113_(net.minecraft.core.BlockPos a0) {}
}
