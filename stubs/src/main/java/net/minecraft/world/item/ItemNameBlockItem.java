// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class ItemNameBlockItem extends net.minecraft.world.item.Item {
    public ItemNameBlockItem() {}
    public ItemNameBlockItem(net.minecraft.world.level.block.CropBlock a0, net.minecraft.world.item.Item.Properties a1) {}
    public net.minecraft.world.InteractionResult m_40576_(net.minecraft.world.item.context.BlockPlaceContext a0) { return null; }
    public void m_7373_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.Level a1, java.util.List<net.minecraft.network.chat.Component> a2, net.minecraft.world.item.TooltipFlag a3) {}
}
