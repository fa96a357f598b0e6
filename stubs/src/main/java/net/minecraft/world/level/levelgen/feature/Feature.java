// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen.feature;

public class Feature<T> {
    public Feature() {}
    public Feature(com.mojang.serialization.Codec a0) {}
    public boolean m_142674_(net.minecraft.world.level.levelgen.feature.FeaturePlaceContext<net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration> a0) { return false; }
    public boolean isReplaceable(net.minecraft.world.level.WorldGenLevel a0, net.minecraft.core.BlockPos.MutableBlockPos a1) { return false; }
    public boolean air(net.minecraft.world.level.WorldGenLevel a0, net.minecraft.core.BlockPos.MutableBlockPos a1) { return false; }
    public static void stockChest(net.minecraft.world.SimpleContainer a0, java.lang.Enum a1, java.lang.Enum a2, long a3, boolean a4, boolean a5) {}
    public void stockChest(net.minecraft.world.level.block.entity.ChestBlockEntity a0, java.lang.Enum a1, java.lang.Enum a2, long a3, boolean a4, boolean a5) {}
    public static int generateChunk(net.minecraft.server.level.ServerLevel a0, net.minecraft.world.level.chunk.ChunkGenerator a1, long a2, java.lang.Object a3, int a4, int a5) { return 0; }
    public static void growAt(net.minecraft.server.level.ServerLevel a0, int a1, int a2, net.minecraft.core.BlockPos.MutableBlockPos a3, java.lang.Record a4, java.lang.Record a5, int a6, int a7, int a8) {}
    public boolean grow(net.minecraft.server.level.ServerLevel a0, int a1, int a2, net.minecraft.core.BlockPos.MutableBlockPos a3, java.lang.Enum a4, int a5, int a6) { return false; }
    public boolean m_225028_(net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration a0, net.minecraft.server.level.ServerLevel a1, net.minecraft.world.level.chunk.ChunkGenerator a2, net.minecraft.util.RandomSource a3, net.minecraft.core.BlockPos a4) { return false; }
}
