// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen;

public class NoiseBasedChunkGenerator extends net.minecraft.world.level.chunk.ChunkGenerator {
    public NoiseBasedChunkGenerator() {}
    /** A noise generator whose biomes come from {@code biomeSource}. */
    public NoiseBasedChunkGenerator(net.minecraft.world.level.biome.BiomeSource biomeSource) { super(biomeSource); }
}
