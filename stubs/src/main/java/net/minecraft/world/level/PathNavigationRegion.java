// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level;

/** The part of a level a path search reads: its blocks, their fluids and block entities. */
public class PathNavigationRegion extends net.minecraft.world.level.BlockGetter {
    private net.minecraft.world.level.Level level;
    public PathNavigationRegion() {}
    public PathNavigationRegion(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1, net.minecraft.core.BlockPos a2) { level = a0; }
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos a0) { return level.m_8055_(a0); }
    public net.minecraft.world.level.material.FluidState m_6425_(net.minecraft.core.BlockPos a0) { return m_8055_(a0).m_60819_(); }
    public net.minecraft.world.level.block.entity.BlockEntity m_7702_(net.minecraft.core.BlockPos a0) { return level.m_7702_(a0); }
}
