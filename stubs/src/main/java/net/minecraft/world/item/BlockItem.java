// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses; keeps the block it places.
package net.minecraft.world.item;

public class BlockItem extends net.minecraft.world.item.Item {
    private net.minecraft.world.level.block.Block block;
    public BlockItem() {}
    public BlockItem(java.lang.Object a0, net.minecraft.world.item.Item.Properties a1) { if (a0 instanceof net.minecraft.world.level.block.Block b) f_41373_.put(block = b, this); }
    /** Used on a block: places its block there. */
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext a0) { return m_40576_(new net.minecraft.world.item.context.BlockPlaceContext(a0)); }
    /**
     * Places the block where the context says, as the game and Forge do: a placement state that can't survive there
     * (the block's canSurvive) fails; else it is set, the block is told
     * who placed it (setPlacedBy), one is taken from the stack (not in creative), then Forge's EntityPlaceEvent is posted;
     * a handler that cancels it puts the old block back.
     */
    public net.minecraft.world.InteractionResult m_40576_(net.minecraft.world.item.context.BlockPlaceContext a0) {
        if (block == null || !a0.m_7059_()) return net.minecraft.world.InteractionResult.FAIL;
        net.minecraft.world.level.block.state.BlockState state = block.m_5573_(a0);
        net.minecraft.world.level.Level level = a0.m_43725_();
        net.minecraft.core.BlockPos pos = a0.m_8083_();
        if (state == null || !block.m_7898_(state, level, pos)) return net.minecraft.world.InteractionResult.FAIL;
        net.minecraft.world.level.block.state.BlockState old = level.m_8055_(pos);
        net.minecraft.world.entity.player.Player player = a0.m_43723_();
        net.minecraft.world.item.ItemStack stack = a0.m_43722_();
        level.m_7731_(pos, state, 11);
        block.m_6402_(level, pos, state, player, stack);
        if (player == null || !player.m_7500_()) stack.m_41774_(1);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent(level, pos, state, player))) {
            level.m_7731_(pos, old, 11);
            return net.minecraft.world.InteractionResult.FAIL;
        }
        return net.minecraft.world.InteractionResult.m_19078_(level.m_5776_());
    }
    public net.minecraft.world.level.block.Block m_40614_() { return block; }
    public net.minecraft.world.level.block.BaseEntityBlock getBlock() { return block instanceof net.minecraft.world.level.block.BaseEntityBlock b ? b : null; }
    public void m_7373_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.Level a1, java.util.List<net.minecraft.network.chat.Component> a2, net.minecraft.world.item.TooltipFlag a3) {}
    public void m_6192_(java.util.Map<net.minecraft.world.level.block.Block, net.minecraft.world.item.Item> a0, net.minecraft.world.item.Item a1) {}
}
