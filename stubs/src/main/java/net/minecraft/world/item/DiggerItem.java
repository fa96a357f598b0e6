// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses; a tiered tool that digs its kind of block.
package net.minecraft.world.item;

public class DiggerItem extends net.minecraft.world.item.TieredItem {
    public DiggerItem() {}
    /** A tool of the tier (attack damage and speed, the blocks it digs are not modelled). */
    public DiggerItem(float a0, float a1, net.minecraft.world.item.Tier a2, net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> a3, net.minecraft.world.item.Item.Properties a4) { super(a2, a4); }
}
