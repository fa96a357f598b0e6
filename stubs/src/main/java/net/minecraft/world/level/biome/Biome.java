// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.biome;

public class Biome {
    public Biome() {}
    public net.minecraftforge.common.world.ModifiableBiomeInfo modifiableBiomeInfo() { return null; }
    public int m_47464_(int a0, int a1) { return 0; }
    public int m_47542_() { return 0; }
    public int m_47560_() { return 0; }
    public net.minecraft.world.level.biome.Biome.ClimateSettings getModifiedClimateSettings() { return null; }
    public static class ClimateSettings {
        public ClimateSettings() {}
        public float temperature() { return 0.0F; }
        public float downfall() { return 0.0F; }
    }
}
