// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class HorseArmorItem extends net.minecraft.world.item.Item {
    public HorseArmorItem() {}
    public int m_41368_() { return 0; }
    public java.lang.Object m_41367_() { return null; }
}
