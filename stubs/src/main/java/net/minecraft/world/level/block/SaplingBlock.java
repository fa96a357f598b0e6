// Stand-in for Minecraft's SaplingBlock (host class; no registry serves Minecraft): a sapling, a bush (it stands on dirt), keeps its tree grower and, on random ticks in the light, grows in two stages into its tree.
package net.minecraft.world.level.block;

public class SaplingBlock extends net.minecraft.world.level.block.BushBlock {
    /** The growth stage, 0 or 1: at 1 the next step grows the tree. */
    public static net.minecraft.world.level.block.state.properties.IntegerProperty f_55973_ = net.minecraft.world.level.block.state.properties.IntegerProperty.m_61631_("f_55973_", 0, 1);
    private net.minecraft.world.level.block.grower.AbstractTreeGrower grower;
    public SaplingBlock() {}
    public SaplingBlock(net.minecraft.world.level.block.grower.AbstractTreeGrower a0, net.minecraft.world.level.block.state.BlockBehaviour.Properties a1) { super(a1); grower = a0; }

    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> a0) { a0.m_61104_(f_55973_); }

    /** isRandomlyTicking: a sapling always grows. */
    public boolean m_6724_(net.minecraft.world.level.block.state.BlockState a0) { return true; }

    /** randomTick: with the sky's light (9 or more) above it, one time in seven the sapling takes its next step. */
    public void m_213898_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.server.level.ServerLevel a1, net.minecraft.core.BlockPos a2, net.minecraft.util.RandomSource a3) {
        if (a1.m_45524_(a2.m_7494_(), 0) < 9 || a3.m_188503_(7) != 0) return;
        if (Integer.valueOf(0).equals(a0.m_61143_(f_55973_))) a1.m_7731_(a2, a0.m_61124_(f_55973_, 1), 4);
        else if (grower != null) grower.m_213817_(a1, a1.m_7726_().m_8481_(), a2, a0, a3);
    }
}
