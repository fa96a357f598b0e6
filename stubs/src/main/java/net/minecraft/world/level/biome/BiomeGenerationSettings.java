// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.biome;

public class BiomeGenerationSettings {
    public BiomeGenerationSettings() {}
    public java.util.List<net.minecraft.core.HolderSet<net.minecraft.world.level.levelgen.placement.PlacedFeature>> m_47818_() { return java.util.List.of(); }
}
