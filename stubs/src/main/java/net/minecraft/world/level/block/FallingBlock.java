// Stand-in for Minecraft's FallingBlock (host class; no registry serves Minecraft): a block that falls (as a FallingBlockEntity) where nothing holds it up.
package net.minecraft.world.level.block;

public class FallingBlock extends net.minecraft.world.level.block.Block {
    public FallingBlock() {}
    public FallingBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0) { super(a0); }
    /** onPlace: placed, it looks on a tick (2 later) whether it falls. */
    @Override
    public void m_6807_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.level.block.state.BlockState a3, boolean a4) { a1.m_186460_(a2, this, 2); }
    /** updateShape: a neighbour changed, so it looks on a tick (2 later) whether it falls; its state stays. */
    public net.minecraft.world.level.block.state.BlockState m_7417_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.core.Direction a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.world.level.LevelAccessor a3, net.minecraft.core.BlockPos a4, net.minecraft.core.BlockPos a5) {
        if (a3 instanceof net.minecraft.world.level.Level level) level.m_186460_(a4, this, 2);
        return a0;
    }
    /** tick: over a block that gives way (air, a fluid, grass, fire...) and inside the world's height, it falls. */
    @Override
    public void m_213897_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.server.level.ServerLevel a1, net.minecraft.core.BlockPos a2, net.minecraft.util.RandomSource a3) {
        if (a1.m_8055_(a2.m_7495_()).m_247087_() && a2.m_123342_() >= a1.m_141937_()) net.minecraft.world.entity.item.FallingBlockEntity.m_201971_(a1, a2, a0);
    }
}
