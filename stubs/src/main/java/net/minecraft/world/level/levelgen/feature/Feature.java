// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen.feature;

public class Feature<T> {
    public Feature() {}
    public Feature(com.mojang.serialization.Codec<T> a0) {}
    public boolean m_142674_(net.minecraft.world.level.levelgen.feature.FeaturePlaceContext<T> a0) { return false; }
    /** place: the feature placed at the position with the configuration (its m_142674_). */
    @SuppressWarnings("unchecked")
    public boolean m_225028_(net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration a0, net.minecraft.server.level.ServerLevel a1, net.minecraft.world.level.chunk.ChunkGenerator a2, net.minecraft.util.RandomSource a3, net.minecraft.core.BlockPos a4) { return m_142674_(new net.minecraft.world.level.levelgen.feature.FeaturePlaceContext<>(java.util.Optional.empty(), a1, a2, a3, a4, (T) a0)); }
}
