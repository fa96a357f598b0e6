// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
    public ChunkGenerator() {}
    public net.minecraft.world.level.biome.BiomeSource m_62218_() { return null; }
}
