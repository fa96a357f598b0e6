// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses; keeps the block it places.
package net.minecraft.world.item;

public class BlockItem extends net.minecraft.world.item.Item {
    private net.minecraft.world.level.block.Block block;
    public BlockItem() {}
    public BlockItem(java.lang.Object a0, net.minecraft.world.item.Item.Properties a1) { if (a0 instanceof net.minecraft.world.level.block.Block b) block = b; }
    public net.minecraft.world.InteractionResult m_40576_(net.minecraft.world.item.context.BlockPlaceContext a0) { return null; }
    public net.minecraft.world.level.block.Block m_40614_() { return block; }
    public net.minecraft.world.level.block.BaseEntityBlock getBlock() { return block instanceof net.minecraft.world.level.block.BaseEntityBlock b ? b : null; }
    public void m_7373_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.Level a1, java.util.List<net.minecraft.network.chat.Component> a2, net.minecraft.world.item.TooltipFlag a3) {}
    public void m_6192_(java.util.Map<net.minecraft.world.level.block.Block, net.minecraft.world.item.Item> a0, net.minecraft.world.item.Item a1) {}
}
