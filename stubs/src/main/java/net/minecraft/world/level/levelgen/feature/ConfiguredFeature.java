// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen.feature;

public class ConfiguredFeature<T, U> {
    public ConfiguredFeature() {}
    public boolean m_224953_(java.lang.Object a0, net.minecraft.world.level.chunk.ChunkGenerator a1, net.minecraft.util.RandomSource a2, net.minecraft.core.BlockPos a3) { return false; }
}
