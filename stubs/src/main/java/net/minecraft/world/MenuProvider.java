// Stand-in for Minecraft's MenuProvider (host class; no registry serves Minecraft): makes a container menu for a player.
package net.minecraft.world;

public interface MenuProvider extends net.minecraft.world.inventory.MenuConstructor {
    /* members written from the mod's callers */
    default net.minecraft.network.chat.Component m_5446_() { return null; }
    /* end of members written from callers */
}
