// Stand-in for Minecraft's MenuScreens (host class; no registry serves Minecraft): records which screen constructor each menu type is bound to.
package net.minecraft.client.gui.screens;

public class MenuScreens {
    private static final java.util.Map<net.minecraft.world.inventory.MenuType<?>, net.minecraft.client.gui.screens.MenuScreens.ScreenConstructor<?, ?>> SCREENS = new java.util.LinkedHashMap<>();
    public MenuScreens() {}
    // the host's own: its container screen over the generic menus of one to six rows
    static {
        for (var type : java.util.List.of(net.minecraft.world.inventory.MenuType.f_39957_, net.minecraft.world.inventory.MenuType.f_39958_, net.minecraft.world.inventory.MenuType.f_39959_,
                net.minecraft.world.inventory.MenuType.f_39960_, net.minecraft.world.inventory.MenuType.f_39961_, net.minecraft.world.inventory.MenuType.f_39962_))
            m_96206_(type, net.minecraft.client.gui.screens.inventory.ContainerScreen::new);
    }
    public static <M extends net.minecraft.world.inventory.AbstractContainerMenu, U extends net.minecraft.client.gui.screens.Screen> void m_96206_(net.minecraft.world.inventory.MenuType<? extends M> a0, net.minecraft.client.gui.screens.MenuScreens.ScreenConstructor<M, U> a1) { SCREENS.put(a0, a1); }
    /** The screen constructor bound to each menu type (read by the host). */
    public static java.util.Map<net.minecraft.world.inventory.MenuType<?>, net.minecraft.client.gui.screens.MenuScreens.ScreenConstructor<?, ?>> bindings() { return SCREENS; }
    @FunctionalInterface
    public interface ScreenConstructor<M, U> {
        U create(M a0, net.minecraft.world.entity.player.Inventory a1, net.minecraft.network.chat.Component a2);
    }
}
