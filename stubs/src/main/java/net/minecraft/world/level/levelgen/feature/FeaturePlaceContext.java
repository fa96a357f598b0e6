// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen.feature;

public class FeaturePlaceContext<T> {
    public FeaturePlaceContext() {}
    public FeaturePlaceContext(java.util.Optional<?> a0, net.minecraft.world.level.WorldGenLevel a1, net.minecraft.world.level.chunk.ChunkGenerator a2, net.minecraft.util.RandomSource a3, net.minecraft.core.BlockPos a4, T a5) {}
    public net.minecraft.world.level.WorldGenLevel m_159774_() { return null; }
    public net.minecraft.util.RandomSource m_225041_() { return null; }
    public net.minecraft.core.BlockPos m_159777_() { return null; }
    public net.minecraft.world.level.chunk.ChunkGenerator m_159775_() { return null; }
}
