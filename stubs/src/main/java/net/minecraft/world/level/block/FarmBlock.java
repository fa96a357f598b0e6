// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class FarmBlock extends net.minecraft.world.level.block.Block {
    public static net.minecraft.world.level.block.state.properties.IntegerProperty f_53243_ = net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61423_; // moisture
    public FarmBlock() {}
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
