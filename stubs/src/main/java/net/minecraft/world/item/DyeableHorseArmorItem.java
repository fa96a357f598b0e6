// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class DyeableHorseArmorItem extends net.minecraft.world.item.HorseArmorItem {
    public DyeableHorseArmorItem() {}
    public DyeableHorseArmorItem(int a0, java.lang.String a1, net.minecraft.world.item.Item.Properties a2) { super(a0, a1, a2); }
    public int m_41121_(net.minecraft.world.item.ItemStack a0) { return 0; }
}
