// Stand-in for Minecraft's BushBlock (host class; no registry serves Minecraft), written from the mod's callers: a plant that stands only on ground it may be placed on.
package net.minecraft.world.level.block;

public class BushBlock extends net.minecraft.world.level.block.Block {
    public BushBlock() {}
    public BushBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0) { super(a0); }
    /** mayPlaceOn: ground in the dirt tag, or farmland. */
    protected boolean m_6266_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2) {
        return a0.m_204336_(net.minecraft.tags.BlockTags.f_144274_) || a0.m_60713_(Blocks.f_50093_);
    }
    /** canSurvive: the block below may take it (m_6266_). */
    public boolean m_7898_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.LevelReader a1, net.minecraft.core.BlockPos a2) { return m_6266_(a1.m_8055_(a2.m_7495_()), a1, a2.m_7495_()); }
}
