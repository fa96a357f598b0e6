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
    // How a client makes its copy of a menu of this type (Forge's extended menus: from the extra data the server wrote).
    private final net.minecraftforge.common.extensions.IForgeMenuType.Factory<T> factory;
    public MenuType() { this(null); }
    /** Stand-in helper: a menu type whose client copies the factory makes. */
    public MenuType(net.minecraftforge.common.extensions.IForgeMenuType.Factory<T> factory) { this.factory = factory; }
    /** The client's copy of a menu of this type under that container id, from the extra data the server wrote (Forge's IForgeMenuType#create). */
    public T create(int windowId, net.minecraft.world.entity.player.Inventory playerInv, net.minecraft.network.FriendlyByteBuf extraData) {
        return factory == null ? null : factory.create(windowId, playerInv, extraData);
    }
}
