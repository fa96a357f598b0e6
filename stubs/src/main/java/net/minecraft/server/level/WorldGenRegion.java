// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.level;

public class WorldGenRegion implements net.minecraft.world.level.WorldGenLevel {
    public WorldGenRegion() {}
    public net.minecraft.world.level.chunk.ChunkAccess m_46865_(net.minecraft.core.BlockPos a0) { return null; }
    public net.minecraft.world.level.ChunkPos m_143488_() { return null; }
}
