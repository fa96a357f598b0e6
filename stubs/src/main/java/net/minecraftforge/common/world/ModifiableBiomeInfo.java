// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.common.world;

public class ModifiableBiomeInfo {
    public ModifiableBiomeInfo() {}
    /** The biome's info as modified (nothing modifies it here). */
    public net.minecraftforge.common.world.ModifiableBiomeInfo.BiomeInfo get() { return info; }
    private final BiomeInfo info = new BiomeInfo();
    public static class BiomeInfo {
        public BiomeInfo() {}
        public net.minecraft.world.level.biome.BiomeGenerationSettings generationSettings() { return settings; }
        private final net.minecraft.world.level.biome.BiomeGenerationSettings settings = new net.minecraft.world.level.biome.BiomeGenerationSettings();
    }
}
