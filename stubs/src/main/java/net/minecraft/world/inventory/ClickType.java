// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.inventory;

public class ClickType {
    public static net.minecraft.world.inventory.ClickType QUICK_MOVE = null;
    public static java.lang.Object PICKUP = null;
    public static net.minecraft.world.inventory.ClickType SWAP = null;
    public ClickType() {}
}
