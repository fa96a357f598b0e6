// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.biome;

public class BiomeSource {
    public java.lang.Object fallbackOcean;
    public BiomeSource() {}
    protected java.util.stream.Stream<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> m_274359_() { return null; }
    protected com.mojang.serialization.Codec<? extends net.minecraft.world.level.biome.BiomeSource> m_5820_() { return null; }
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_203407_(int a0, int a1, int a2, net.minecraft.world.level.biome.Climate.Sampler a3) { return null; }
}
