// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.screens;

public class MenuScreens {
    public MenuScreens() {}
    public static void m_96206_(net.minecraft.world.inventory.MenuType a0, java.lang.Object a1) {}
}
