// Stand-in for Minecraft's TieredItem (host class; no registry serves Minecraft): an item made of a tier, whose uses are its durability unless its settings give one.
package net.minecraft.world.item;

public class TieredItem extends net.minecraft.world.item.Item {
    private final net.minecraft.world.item.Tier tier;
    public TieredItem() { this(null, new Item.Properties()); }
    public TieredItem(net.minecraft.world.item.Tier a0, net.minecraft.world.item.Item.Properties a1) { super(a1.defaultDurability(a0 == null ? 0 : (int) a0.m_6609_())); this.tier = a0; }
    public net.minecraft.world.item.Tier m_43314_() { return tier; }
}
