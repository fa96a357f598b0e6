// Stand-in for Minecraft's FenceGateBlock (host class; no registry serves Minecraft): a fence gate; its state properties are real, each named after its field.
package net.minecraft.world.level.block;

public class FenceGateBlock extends net.minecraft.world.level.block.Block {
    /* members written from the mod's callers */
    public FenceGateBlock() { m_49959_(m_49966_().m_61124_(f_54117_, net.minecraft.core.Direction.NORTH)); }
    /** A gate of the settings, shut, facing north by default. */
    public FenceGateBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0, net.minecraft.world.level.block.state.properties.WoodType a1) { super(a0); m_49959_(m_49966_().m_61124_(f_54117_, net.minecraft.core.Direction.NORTH)); }
    /** The gate's properties: facing and open. */
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> a0) { a0.m_61104_(f_54117_, f_53341_); }
    /** getStateForPlacement: facing the way the placer faces. */
    public net.minecraft.world.level.block.state.BlockState m_5573_(net.minecraft.world.item.context.BlockPlaceContext a0) { return m_49966_().m_61124_(f_54117_, a0.m_8125_()); }
    /** use: an open gate shuts; a shut one opens away from the user (turned to face her way if it faced her). */
    public net.minecraft.world.InteractionResult m_6227_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.entity.player.Player a3, net.minecraft.world.InteractionHand a4, net.minecraft.world.phys.BlockHitResult a5) {
        net.minecraft.core.Direction way = net.minecraft.core.Direction.m_122364_(a3.m_146908_());
        a1.m_7731_(a2, a0.m_61143_(f_53341_) ? a0.m_61124_(f_53341_, false) : (a0.m_61143_(f_54117_) == way.m_122424_() ? a0.m_61124_(f_54117_, way) : a0).m_61124_(f_53341_, true), 10);
        return net.minecraft.world.InteractionResult.m_19078_(a1.m_5776_());
    }
    /** getCollisionShape: none when open; shut, a board 1.5 high across the way it faces, as the host's. */
    public net.minecraft.world.phys.shapes.VoxelShape m_5939_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockGetter a1, net.minecraft.core.BlockPos a2, net.minecraft.world.phys.shapes.CollisionContext a3) {
        return a0.m_61143_(f_53341_) ? net.minecraft.world.phys.shapes.Shapes.m_83040_() : a0.m_61143_(f_54117_).m_122434_() == net.minecraft.core.Direction.Axis.Z ? SHUT_Z : SHUT_X;
    }
    private static final net.minecraft.world.phys.shapes.VoxelShape SHUT_Z = m_49796_(0, 0, 6, 16, 24, 10), SHUT_X = m_49796_(6, 0, 0, 10, 24, 16);
    /* end of members written from callers */
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_53341_ = net.minecraft.world.level.block.state.properties.BooleanProperty.m_61465_("f_53341_");
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_54117_ = net.minecraft.world.level.block.HorizontalDirectionalBlock.f_54117_;
}
