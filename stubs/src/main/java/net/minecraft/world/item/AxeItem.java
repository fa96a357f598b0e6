// Stand-in for Minecraft's AxeItem (host class; no registry serves Minecraft): an axe; used on a block it strips it through Forge's tool-modification event.
package net.minecraft.world.item;

public class AxeItem extends net.minecraft.world.item.DiggerItem {
    public AxeItem() {}
    /** An axe of the tier: it digs the blocks in mineable/axe. */
    public AxeItem(net.minecraft.world.item.Tier a0, float a1, float a2, net.minecraft.world.item.Item.Properties a3) { super(a1, a2, a0, net.minecraft.tags.BlockTags.f_144280_, a3); }
    /**
     * useOn: Forge's BlockToolModificationEvent (axe strip) is posted for the block; when it is not cancelled and a
     * handler gave another state, that state is set, the axe takes one damage and the use succeeds; else it passes.
     */
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext a0) {
        net.minecraft.world.level.Level level = a0.m_43725_();
        net.minecraft.core.BlockPos pos = a0.m_8083_();
        net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
        net.minecraftforge.event.level.BlockEvent.BlockToolModificationEvent event = new net.minecraftforge.event.level.BlockEvent.BlockToolModificationEvent(state, a0, net.minecraftforge.common.ToolActions.AXE_STRIP, false);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event) || event.getFinalState() == null || event.getFinalState() == state) return net.minecraft.world.InteractionResult.PASS;
        level.m_7731_(pos, event.getFinalState(), 11);
        if (a0.m_43723_() != null) a0.m_43722_().m_41622_(1, a0.m_43723_(), p -> {});
        return net.minecraft.world.InteractionResult.m_19078_(level.m_5776_());
    }
}
