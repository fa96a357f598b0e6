// Stand-in for Minecraft's WallHangingSignBlock (host class; no registry serves Minecraft), written from the mod's callers: a hanging sign on a wall, an entity block (its hanging sign block entity) whose bracket comes out of the wall it hangs on and which goes with that wall.
package net.minecraft.world.level.block;

public class WallHangingSignBlock extends net.minecraft.world.level.block.BaseEntityBlock {
    public WallHangingSignBlock() {}
    public WallHangingSignBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0, net.minecraft.world.level.block.state.properties.WoodType a1) { super(a0); m_49959_(m_49966_().m_61124_(FACING, net.minecraft.core.Direction.NORTH)); }
    public net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1) { return new net.minecraft.world.level.block.entity.HangingSignBlockEntity(a0, a1); }
    // The way its bracket comes out of its wall (the host's horizontal facing).
    private static final net.minecraft.world.level.block.state.properties.DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /** Its facing. */
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> a0) { a0.m_61104_(FACING); }
    /** getStateForPlacement: facing out of the wall clicked (under a ceiling or on a floor, towards the placer). */
    public net.minecraft.world.level.block.state.BlockState m_5573_(net.minecraft.world.item.context.BlockPlaceContext a0) {
        net.minecraft.core.Direction face = a0.m_43719_();
        return m_49966_().m_61124_(FACING, face == null || face.m_122434_() == net.minecraft.core.Direction.Axis.Y ? a0.m_8125_().m_122424_() : face);
    }
    /** canSurvive: while the block behind it (its wall) is solid. */
    public boolean m_7898_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.LevelReader a1, net.minecraft.core.BlockPos a2) { return a1.m_8055_(a2.m_121945_(a0.m_61143_(FACING).m_122424_())).m_280296_(); }
    /** updateShape: it goes (air) when its wall can no longer hold it. */
    public net.minecraft.world.level.block.state.BlockState m_7417_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.core.Direction a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.world.level.LevelAccessor a3, net.minecraft.core.BlockPos a4, net.minecraft.core.BlockPos a5) { return a1 == a0.m_61143_(FACING).m_122424_() && !m_7898_(a0, a3, a4) ? Blocks.f_50016_.m_49966_() : a0; }
}
