// Stand-in for Minecraft's TrapDoorBlock (host class; no registry serves Minecraft), written from the mod's callers: a trapdoor, which a use opens or closes; its state properties are real (open is the shared one, as the host's).
package net.minecraft.world.level.block;

public class TrapDoorBlock extends net.minecraft.world.level.block.Block {
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_57514_ = net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61446_;
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.Half> f_57515_ = net.minecraft.world.level.block.state.properties.EnumProperty.m_61587_("f_57515_", net.minecraft.world.level.block.state.properties.Half.class);
    public TrapDoorBlock() {}
    /** A trapdoor of the settings, closed, in the lower half of its block by default. */
    public TrapDoorBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0, net.minecraft.world.level.block.state.properties.BlockSetType a1) { super(a0); m_49959_(m_49966_().m_61124_(f_57515_, net.minecraft.world.level.block.state.properties.Half.BOTTOM)); }
    /** The trapdoor's properties: open and half. */
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> a0) { a0.m_61104_(f_57514_, f_57515_); }
    /** use: the trapdoor opens, or closes if open. */
    public net.minecraft.world.InteractionResult m_6227_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.entity.player.Player a3, net.minecraft.world.InteractionHand a4, net.minecraft.world.phys.BlockHitResult a5) {
        a1.m_7731_(a2, a0.m_61124_(f_57514_, !a0.m_61143_(f_57514_)), 2);
        return net.minecraft.world.InteractionResult.m_19078_(a1.m_5776_());
    }
}
