// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level;

public class LevelReader extends net.minecraft.world.level.BlockGetter {
    public LevelReader() {}
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos a0) { return null; }
    public boolean m_7232_(int a0, int a1) { return false; }
}
