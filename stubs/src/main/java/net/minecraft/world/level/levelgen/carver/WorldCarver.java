// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen.carver;

/**
 * Each method returns false or 0 and the codec is ignored, so nothing is carved, unlike
 * Minecraft's carvers, which change chunk blocks.
 */
public class WorldCarver<T> {
    public net.minecraft.world.level.block.state.BlockState f_64980_;
    public WorldCarver() {}
    public WorldCarver(com.mojang.serialization.Codec a0) {}
    public boolean m_214133_(T a0, net.minecraft.util.RandomSource a1) { return false; }
    public int m_65073_() { return 0; }
    public boolean m_213788_(net.minecraft.world.level.levelgen.carver.CarvingContext a0, T a1, net.minecraft.world.level.chunk.ChunkAccess a2, java.util.function.Function<net.minecraft.core.BlockPos, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> a3, net.minecraft.util.RandomSource a4, net.minecraft.world.level.levelgen.Aquifer a5, net.minecraft.world.level.ChunkPos a6, net.minecraft.world.level.chunk.CarvingMask a7) { return false; }
    public boolean m_224910_(net.minecraft.world.level.levelgen.carver.CarverConfiguration a0, net.minecraft.world.level.block.state.BlockState a1) { return false; }
}
