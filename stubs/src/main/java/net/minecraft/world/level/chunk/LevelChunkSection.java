// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
    public LevelChunkSection() {}
    public boolean m_188008_() { return false; }
    public net.minecraft.world.level.block.state.BlockState m_62982_(int a0, int a1, int a2) { return null; }
    public net.minecraft.world.level.chunk.PalettedContainer<net.minecraft.world.level.block.state.BlockState> m_63019_() { return null; }
    public boolean m_63002_(java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> a0) { return false; }
}
