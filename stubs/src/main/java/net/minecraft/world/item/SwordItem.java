// Stand-in for Minecraft's SwordItem (host class; no registry serves Minecraft): a tiered blade, worn by its blows and the blocks it mines.
package net.minecraft.world.item;

public class SwordItem extends net.minecraft.world.item.TieredItem {
    public SwordItem() {}
    /** A sword of the tier: its durability is the tier's uses. */
    public SwordItem(net.minecraft.world.item.Tier a0, int a1, float a2, net.minecraft.world.item.Item.Properties a3) { super(a0, a3); }
    /** hurtEnemy: each blow wears the blade by 1. */
    public boolean m_7579_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.entity.LivingEntity a1, net.minecraft.world.entity.LivingEntity a2) {
        a0.m_41622_(1, a2, e -> e.m_21166_(net.minecraft.world.entity.EquipmentSlot.MAINHAND));
        return true;
    }
    /** mineBlock: a block that takes time to break (a non-zero destroy time) wears the blade by 2. */
    public boolean m_6813_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.Level a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.core.BlockPos a3, net.minecraft.world.entity.LivingEntity a4) {
        if (a2.m_60800_(a1, a3) != 0.0F) a0.m_41622_(2, a4, e -> e.m_21166_(net.minecraft.world.entity.EquipmentSlot.MAINHAND));
        return true;
    }
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> getAttributeModifiers(net.minecraft.world.entity.EquipmentSlot a0, net.minecraft.world.item.ItemStack a1) { return null; }
    public void m_7373_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.Level a1, java.util.List<net.minecraft.network.chat.Component> a2, net.minecraft.world.item.TooltipFlag a3) {}
}
