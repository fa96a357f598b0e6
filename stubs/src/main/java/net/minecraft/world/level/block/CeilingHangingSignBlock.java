// Stand-in for Minecraft's CeilingHangingSignBlock (host class; no registry serves Minecraft), written from the mod's callers: a hanging sign under a ceiling, an entity block (its hanging sign block entity) that hangs from the sturdy bottom face above it and goes with it.
package net.minecraft.world.level.block;

public class CeilingHangingSignBlock extends net.minecraft.world.level.block.BaseEntityBlock {
    public CeilingHangingSignBlock() {}
    public CeilingHangingSignBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0, net.minecraft.world.level.block.state.properties.WoodType a1) { super(a0); }
    public net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1) { return new net.minecraft.world.level.block.entity.HangingSignBlockEntity(a0, a1); }
    /** canSurvive: while the bottom face of the block above it is sturdy. */
    public boolean m_7898_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.LevelReader a1, net.minecraft.core.BlockPos a2) { return a1.m_8055_(a2.m_7494_()).m_60783_(a1, a2.m_7494_(), net.minecraft.core.Direction.DOWN); }
    /** updateShape: it goes (air) when the block above can no longer hold it. */
    public net.minecraft.world.level.block.state.BlockState m_7417_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.core.Direction a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.world.level.LevelAccessor a3, net.minecraft.core.BlockPos a4, net.minecraft.core.BlockPos a5) { return a1 == net.minecraft.core.Direction.UP && !m_7898_(a0, a3, a4) ? Blocks.f_50016_.m_49966_() : a0; }
}
