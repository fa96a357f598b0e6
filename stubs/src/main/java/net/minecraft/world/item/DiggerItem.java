// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses; a tiered tool that digs its kind of block.
package net.minecraft.world.item;

public class DiggerItem extends net.minecraft.world.item.TieredItem {
    private net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> blocks;
    private float speed = 1.0F;
    public DiggerItem() {}
    /** A tool of the tier that digs the blocks of the tag at the tier's speed (its attack damage and speed are not modelled). */
    public DiggerItem(float a0, float a1, net.minecraft.world.item.Tier a2, net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> a3, net.minecraft.world.item.Item.Properties a4) { super(a2, a4); blocks = a3; if (a2 != null) speed = a2.m_6624_(); }
    /** getDestroySpeed: the tier's speed on the blocks it digs, else 1. */
    public float m_8102_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.block.state.BlockState a1) { return blocks != null && a1.m_204336_(blocks) ? speed : 1.0F; }
}
