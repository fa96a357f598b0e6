// Stand-in for Minecraft's MenuType (host class; no registry serves Minecraft): a menu kind, a registry entry.
package net.minecraft.world.inventory;

public class MenuType<T> {
    /* members written from the mod's callers */
    public static net.minecraft.world.inventory.MenuType<net.minecraft.world.inventory.ChestMenu> f_39960_ = generic(4);
    public static net.minecraft.world.inventory.MenuType<net.minecraft.world.inventory.ChestMenu> f_39959_ = generic(3);
    public static net.minecraft.world.inventory.MenuType<net.minecraft.world.inventory.ChestMenu> f_39958_ = generic(2);
    public static net.minecraft.world.inventory.MenuType<net.minecraft.world.inventory.ChestMenu> f_39957_ = generic(1);
    public static net.minecraft.world.inventory.MenuType<net.minecraft.world.inventory.ChestMenu> f_39961_ = generic(5);
    public static net.minecraft.world.inventory.MenuType<net.minecraft.world.inventory.ChestMenu> f_39962_ = generic(6);
    /* end of members written from callers */
    // How a client makes its copy of a menu of this type (Forge's extended menus: from the extra data the server wrote).
    private final net.minecraftforge.common.extensions.IForgeMenuType.Factory<T> factory;
    public MenuType() { this(null); }
    /** The generic menu of that many rows of nine (a chest's): a client's copy is a chest menu of its type over an empty container of that size. */
    private static MenuType<ChestMenu> generic(int rows) {
        java.util.List<MenuType<ChestMenu>> type = new java.util.ArrayList<>(1);
        type.add(new MenuType<>((id, inventory, extraData) -> new ChestMenu(type.get(0), id, inventory, new net.minecraft.world.SimpleContainer(rows * 9), rows)));
        return type.get(0);
    }
    /** Stand-in helper: a menu type whose client copies the factory makes. */
    public MenuType(net.minecraftforge.common.extensions.IForgeMenuType.Factory<T> factory) { this.factory = factory; }
    /** The client's copy of a menu of this type under that container id, from the extra data the server wrote (Forge's IForgeMenuType#create). */
    public T create(int windowId, net.minecraft.world.entity.player.Inventory playerInv, net.minecraft.network.FriendlyByteBuf extraData) {
        return factory == null ? null : factory.create(windowId, playerInv, extraData);
    }
}
