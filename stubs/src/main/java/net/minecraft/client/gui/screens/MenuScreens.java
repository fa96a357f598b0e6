// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.screens;

public class MenuScreens {
    public MenuScreens() {}
    public static <M extends net.minecraft.world.inventory.AbstractContainerMenu, U extends net.minecraft.client.gui.screens.Screen> void m_96206_(net.minecraft.world.inventory.MenuType<? extends M> a0, net.minecraft.client.gui.screens.MenuScreens.ScreenConstructor<M, U> a1) {}
    @FunctionalInterface
    public interface ScreenConstructor<M, U> {
        U create(M a0, net.minecraft.world.entity.player.Inventory a1, net.minecraft.network.chat.Component a2);
    }
}
