// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.inventory;

/** The kinds of click on a menu slot, each its own value. */
public class ClickType {
    public static net.minecraft.world.inventory.ClickType QUICK_MOVE = new ClickType();
    public static net.minecraft.world.inventory.ClickType PICKUP = new ClickType();
    public static net.minecraft.world.inventory.ClickType SWAP = new ClickType();
    public ClickType() {}
}
