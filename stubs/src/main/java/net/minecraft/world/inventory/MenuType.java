// Stand-in for Minecraft's MenuType (host class; no registry serves Minecraft): a menu kind, a registry entry.
package net.minecraft.world.inventory;

public class MenuType<T> {
    /* members written from the mod's callers */
    public static net.minecraft.world.inventory.MenuType<net.minecraft.world.inventory.ChestMenu> f_39960_;
    public static net.minecraft.world.inventory.MenuType<net.minecraft.world.inventory.ChestMenu> f_39959_;
    public static net.minecraft.world.inventory.MenuType<net.minecraft.world.inventory.ChestMenu> f_39958_;
    public static net.minecraft.world.inventory.MenuType<net.minecraft.world.inventory.ChestMenu> f_39957_;
    public static net.minecraft.world.inventory.MenuType<net.minecraft.world.inventory.ChestMenu> f_39961_;
    public static net.minecraft.world.inventory.MenuType<net.minecraft.world.inventory.ChestMenu> f_39962_;
    /* end of members written from callers */
}
