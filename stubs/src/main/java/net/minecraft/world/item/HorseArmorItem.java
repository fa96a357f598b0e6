// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies; a horse armour gives its protection.
package net.minecraft.world.item;

public class HorseArmorItem extends net.minecraft.world.item.Item {
    private int protection;
    public HorseArmorItem() {}
    /** A horse armour of the protection, named for its texture (the texture is not modelled). */
    public HorseArmorItem(int a0, java.lang.String a1, net.minecraft.world.item.Item.Properties a2) { super(a2); protection = a0; }
    /** getProtection */
    public int m_41368_() { return protection; }
    public java.lang.Object m_41367_() { return null; }
}
