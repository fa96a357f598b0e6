// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level;

public class PathNavigationRegion extends net.minecraft.world.level.BlockGetter {
    public PathNavigationRegion() {}
    public PathNavigationRegion(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1, net.minecraft.core.BlockPos a2) {}
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos a0) { return null; }
    public net.minecraft.world.level.material.FluidState m_6425_(net.minecraft.core.BlockPos a0) { return null; }
    public net.minecraft.world.level.block.entity.BlockEntity m_7702_(net.minecraft.core.BlockPos a0) { return null; }
}
