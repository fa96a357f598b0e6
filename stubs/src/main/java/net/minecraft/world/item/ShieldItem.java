// Stand-in for Minecraft's ShieldItem (host class; no registry serves Minecraft), written from the mod's callers: a shield, raised while it is used.
package net.minecraft.world.item;

public class ShieldItem extends net.minecraft.world.item.Item {
    public ShieldItem() {}
    public ShieldItem(net.minecraft.world.item.Item.Properties a0) { super(a0); }
    /** getUseDuration: held up for 72000 ticks. */
    public int m_8105_(net.minecraft.world.item.ItemStack a0) { return 72000; }
    /** getUseAnimation: the block animation. */
    public net.minecraft.world.item.UseAnim m_6164_(net.minecraft.world.item.ItemStack a0) { return net.minecraft.world.item.UseAnim.BLOCK; }
    /** use: the shield is raised (used over time). */
    public net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_7203_(net.minecraft.world.level.Level a0, net.minecraft.world.entity.player.Player a1, net.minecraft.world.InteractionHand a2) {
        a1.m_6672_(a2);
        return net.minecraft.world.InteractionResultHolder.m_19096_(a1.m_21120_(a2));
    }
}
