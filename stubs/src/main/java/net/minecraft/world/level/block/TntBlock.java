// Stand-in for Minecraft's TntBlock (host class; no registry serves Minecraft): TNT, which flint and steel lights.
package net.minecraft.world.level.block;

public class TntBlock extends net.minecraft.world.level.block.Block {
    public TntBlock() {}

    /** use: flint and steel lights it: a primed TNT lit by the player takes its place, and the flint and steel wears by one (not in creative). */
    @Override
    public net.minecraft.world.InteractionResult m_6227_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.entity.player.Player a3, net.minecraft.world.InteractionHand a4, net.minecraft.world.phys.BlockHitResult a5) {
        net.minecraft.world.item.ItemStack held = a3.m_21120_(a4);
        if (!held.m_150930_(net.minecraft.world.item.Items.f_42409_)) return super.m_6227_(a0, a1, a2, a3, a4, a5);
        if (!a1.m_5776_()) a1.m_7967_(new net.minecraft.world.entity.item.PrimedTnt(a1, a2.m_123341_() + 0.5, a2.m_123342_(), a2.m_123343_() + 0.5, a3));
        a1.m_7731_(a2, Blocks.f_50016_.m_49966_(), 11);
        if (!a3.m_7500_()) held.m_41622_(1, a3, p -> p.m_21190_(a4));
        return net.minecraft.world.InteractionResult.m_19078_(a1.m_5776_());
    }
}
