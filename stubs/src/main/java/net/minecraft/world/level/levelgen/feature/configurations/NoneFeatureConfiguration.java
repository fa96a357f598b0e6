// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen.feature.configurations;

public class NoneFeatureConfiguration {
    public static net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration f_67816_ = null;
    public static com.mojang.serialization.Codec<net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration> f_67815_ = null;
    public NoneFeatureConfiguration() {}
}
