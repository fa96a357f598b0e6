// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class TieredItem extends net.minecraft.world.item.Item {
    public TieredItem() {}
    public net.minecraft.world.item.Tier m_43314_() { return null; }
}
