// Stand-in for Minecraft's MenuProvider (host class; no registry serves Minecraft): makes a container menu for a player.
package net.minecraft.world;

public interface MenuProvider {
    /* members written from the mod's callers */
    default net.minecraft.network.chat.Component m_5446_() { return null; }
    default net.minecraft.world.inventory.AbstractContainerMenu m_7208_(int a0, net.minecraft.world.entity.player.Inventory a1, net.minecraft.world.entity.player.Player a2) { return null; }
    /* end of members written from callers */
}
