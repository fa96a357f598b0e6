// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.common.world;

public class ModifiableBiomeInfo {
    public ModifiableBiomeInfo() {}
    public net.minecraftforge.common.world.ModifiableBiomeInfo.BiomeInfo get() { return null; }
    public static class BiomeInfo {
        public BiomeInfo() {}
        public net.minecraft.world.level.biome.BiomeGenerationSettings generationSettings() { return null; }
    }
}
