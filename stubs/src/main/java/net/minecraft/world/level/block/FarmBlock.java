// Stand-in for Minecraft's FarmBlock (host class; no registry serves Minecraft), written from the mod's callers: farmland, with its moisture (0-7).
package net.minecraft.world.level.block;

public class FarmBlock extends net.minecraft.world.level.block.Block {
    public static net.minecraft.world.level.block.state.properties.IntegerProperty f_53243_ = net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61423_; // moisture
    public FarmBlock() {}
    /** The farmland's moisture. */
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> a0) { a0.m_61104_(f_53243_); }
    /** isRandomlyTicking: farmland always is. */
    public boolean m_6724_(net.minecraft.world.level.block.state.BlockState a0) { return true; }
    /** randomTick: moisture 7 when water lies within 4 blocks (at its level or one above), else one lower, down to 0. */
    public void m_213898_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.server.level.ServerLevel a1, net.minecraft.core.BlockPos a2, net.minecraft.util.RandomSource a3) {
        int moisture = a0.m_61143_(f_53243_);
        boolean wet = false;
        for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.m_121940_(a2.m_7918_(-4, 0, -4), a2.m_7918_(4, 1, 4)))
            wet |= a1.m_6425_(p).m_205070_(net.minecraft.tags.FluidTags.f_13131_);
        if (wet ? moisture < 7 : moisture > 0) a1.m_7731_(a2, a0.m_61124_(f_53243_, wet ? 7 : moisture - 1), 2);
    }
    /**
     * fallOn: on the server a living entity of some bulk (width squared times height over 0.512) that fell more than
     * half a block may trample it, the more likely the longer the fall, if it is a player or mobs may grief: Forge's
     * BlockEvent.FarmlandTrampleEvent is posted, and unless it is cancelled the farmland turns to dirt. Then the fall
     * is taken as on any block.
     */
    public void m_142072_(net.minecraft.world.level.Level a0, net.minecraft.world.level.block.state.BlockState a1, net.minecraft.core.BlockPos a2, net.minecraft.world.entity.Entity a3, float a4) {
        if (!a0.m_5776_() && a0.m_213780_().m_188501_() < a4 - 0.5F && a3 instanceof net.minecraft.world.entity.LivingEntity
                && (a3 instanceof net.minecraft.world.entity.player.Player || a0.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46132_))
                && a3.m_20205_() * a3.m_20205_() * a3.m_20206_() > 0.512F) {
            net.minecraft.world.level.block.state.BlockState dirt = net.minecraft.world.level.block.Blocks.f_50493_.m_49966_();
            if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.BlockEvent.FarmlandTrampleEvent(a0, a2, dirt, a4, a3))) a0.m_46597_(a2, dirt);
        }
        super.m_142072_(a0, a1, a2, a3, a4);
    }
}
