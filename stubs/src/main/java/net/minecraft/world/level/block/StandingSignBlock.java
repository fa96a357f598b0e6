// Stand-in for Minecraft's StandingSignBlock (host class; no registry serves Minecraft), written from the mod's callers: a standing sign, an entity block (its sign block entity) turned to its placer, which stands on a solid block and goes with it.
package net.minecraft.world.level.block;

public class StandingSignBlock extends net.minecraft.world.level.block.BaseEntityBlock {
    public StandingSignBlock() {}
    public StandingSignBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0, net.minecraft.world.level.block.state.properties.WoodType a1) { super(a0); }
    public net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1) { return new net.minecraft.world.level.block.entity.SignBlockEntity(null, a0, a1); }
    /** Its rotation, in sixteenths of a turn (the host's 16-step rotation). */
    public static net.minecraft.world.level.block.state.properties.IntegerProperty f_56987_ = net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61390_;
    /** Its rotation. */
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> a0) { a0.m_61104_(f_56987_); }
    /** getStateForPlacement: its text turned to face the placer (the sixteenth of a turn nearest the placer's yaw, turned about). */
    public net.minecraft.world.level.block.state.BlockState m_5573_(net.minecraft.world.item.context.BlockPlaceContext a0) {
        return m_49966_().m_61124_(f_56987_, a0.m_43723_() == null ? 0 : (int) Math.floor((a0.m_43723_().m_146908_() + 180.0F) * 16.0F / 360.0F + 0.5) & 15);
    }
    /** canSurvive: while the block under it is solid. */
    public boolean m_7898_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.LevelReader a1, net.minecraft.core.BlockPos a2) { return a1.m_8055_(a2.m_7495_()).m_280296_(); }
    /** updateShape: it goes (air) when the block under it can no longer hold it. */
    public net.minecraft.world.level.block.state.BlockState m_7417_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.core.Direction a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.world.level.LevelAccessor a3, net.minecraft.core.BlockPos a4, net.minecraft.core.BlockPos a5) { return a1 == net.minecraft.core.Direction.DOWN && !m_7898_(a0, a3, a4) ? Blocks.f_50016_.m_49966_() : a0; }
}
