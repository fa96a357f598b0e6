// Stand-in for Minecraft's ChunkGenerator (host class; no registry serves Minecraft): a level's generator, holding its biome source; nothing is generated.
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
    private final net.minecraft.world.level.biome.BiomeSource biomeSource;

    public ChunkGenerator() { this(null); }

    /** A generator whose biomes come from {@code biomeSource}. */
    public ChunkGenerator(net.minecraft.world.level.biome.BiomeSource biomeSource) { this.biomeSource = biomeSource; }

    /** getBiomeSource */
    public net.minecraft.world.level.biome.BiomeSource m_62218_() { return biomeSource; }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
