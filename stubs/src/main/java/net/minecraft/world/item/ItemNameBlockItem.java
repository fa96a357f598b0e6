// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses; a block item (it places its block) named after the item.
package net.minecraft.world.item;

public class ItemNameBlockItem extends net.minecraft.world.item.BlockItem {
    public ItemNameBlockItem() {}
    public ItemNameBlockItem(net.minecraft.world.level.block.CropBlock a0, net.minecraft.world.item.Item.Properties a1) { super(a0, a1); }
    public void m_7373_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.Level a1, java.util.List<net.minecraft.network.chat.Component> a2, net.minecraft.world.item.TooltipFlag a3) {}
}
