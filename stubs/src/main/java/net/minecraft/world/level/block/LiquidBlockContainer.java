// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public interface LiquidBlockContainer {
    default boolean m_6044_(net.minecraft.world.level.BlockGetter a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.world.level.material.Fluid a3) { return false; }
    default boolean m_7361_(net.minecraft.world.level.LevelAccessor a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.world.level.material.FluidState a3) { return false; }
}
