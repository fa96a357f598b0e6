// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class DyeableLeatherItem {
    public DyeableLeatherItem() {}
    public boolean m_41113_(net.minecraft.world.item.ItemStack a0) { return false; }
    public int m_41121_(net.minecraft.world.item.ItemStack a0) { return 0; }
}
