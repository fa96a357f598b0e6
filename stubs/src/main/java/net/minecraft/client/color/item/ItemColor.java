// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.color.item;

public interface ItemColor {
    int m_92671_(net.minecraft.world.item.ItemStack a0, int a1);
}
