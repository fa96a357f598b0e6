// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.biome;

public class Biome {
    private final ClimateSettings climate;
    public Biome() { this(new ClimateSettings()); }
    /** A biome of this climate (what a biome's data gives as temperature and downfall). */
    public Biome(ClimateSettings climate) { this.climate = climate; }
    /** Forge's biome info: the biome's generation settings (the data's biomes here carry no features). */
    public net.minecraftforge.common.world.ModifiableBiomeInfo modifiableBiomeInfo() { return info; }
    private final net.minecraftforge.common.world.ModifiableBiomeInfo info = new net.minecraftforge.common.world.ModifiableBiomeInfo();
    public int m_47464_(int a0, int a1) { return 0; }
    public int m_47542_() { return 0; }
    public int m_47560_() { return 0; }
    public net.minecraft.world.level.biome.Biome.ClimateSettings getModifiedClimateSettings() { return climate; }
    public static class ClimateSettings {
        private final boolean hasPrecipitation;
        private final float temperature, downfall;
        public ClimateSettings() { this(0.0F, 0.0F); }
        public ClimateSettings(float temperature, float downfall) { this(true, temperature, downfall); }
        public ClimateSettings(boolean hasPrecipitation, float temperature, float downfall) { this.hasPrecipitation = hasPrecipitation; this.temperature = temperature; this.downfall = downfall; }
        public boolean hasPrecipitation() { return hasPrecipitation; }
        public float temperature() { return temperature; }
        public float downfall() { return downfall; }
    }
}
