// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses; hands back what it was made with.
package net.minecraft.world.level.levelgen.feature;

public class FeaturePlaceContext<T> {
    public FeaturePlaceContext() {}
    // What the feature is placed with: the level, the generator, the random, the origin (and the configuration).
    private net.minecraft.world.level.WorldGenLevel level;
    private net.minecraft.world.level.chunk.ChunkGenerator generator;
    private net.minecraft.util.RandomSource random;
    private net.minecraft.core.BlockPos origin;
    private T config;
    public FeaturePlaceContext(java.util.Optional<?> a0, net.minecraft.world.level.WorldGenLevel a1, net.minecraft.world.level.chunk.ChunkGenerator a2, net.minecraft.util.RandomSource a3, net.minecraft.core.BlockPos a4, T a5) { level = a1; generator = a2; random = a3; origin = a4; config = a5; }
    /** The level the feature is placed in. */
    public net.minecraft.world.level.WorldGenLevel m_159774_() { return level; }
    /** The random it was given. */
    public net.minecraft.util.RandomSource m_225041_() { return random; }
    /** The origin it was given. */
    public net.minecraft.core.BlockPos m_159777_() { return origin; }
    /** The chunk generator it was given. */
    public net.minecraft.world.level.chunk.ChunkGenerator m_159775_() { return generator; }
}
