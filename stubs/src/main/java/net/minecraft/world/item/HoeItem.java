// Stand-in for Minecraft's HoeItem (host class; no registry serves Minecraft), written from the mod's callers: a hoe, a tiered digger of the blocks in mineable/hoe, which tills dirt and grass into farmland.
package net.minecraft.world.item;

public class HoeItem extends net.minecraft.world.item.DiggerItem {
    public HoeItem() {}
    /** A hoe of the tier: it digs the blocks in mineable/hoe. */
    public HoeItem(net.minecraft.world.item.Tier a0, int a1, float a2, net.minecraft.world.item.Item.Properties a3) { super(a1, a2, a0, net.minecraft.tags.BlockTags.create(new net.minecraft.resources.ResourceLocation("mineable/hoe")), a3); }
    /** useOn: dirt or grass with air above, used on any face but its bottom, is tilled into farmland. */
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext a0) {
        net.minecraft.world.level.Level level = a0.m_43725_();
        net.minecraft.core.BlockPos pos = a0.m_8083_();
        net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
        if (a0.m_43719_() == net.minecraft.core.Direction.DOWN || !level.m_8055_(pos.m_7494_()).m_60795_()
                || !state.m_60713_(net.minecraft.world.level.block.Blocks.f_50493_) && !state.m_60713_(net.minecraft.world.level.block.Blocks.f_50440_))
            return net.minecraft.world.InteractionResult.PASS;
        level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50093_.m_49966_(), 11);
        return net.minecraft.world.InteractionResult.m_19078_(level.m_5776_());
    }
}
