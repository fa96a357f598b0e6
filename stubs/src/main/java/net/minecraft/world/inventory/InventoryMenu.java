// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.inventory;

public class InventoryMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
    public static net.minecraft.resources.ResourceLocation f_39692_ = null;
    public java.util.List<net.minecraft.world.inventory.Slot> f_38839_;
    public InventoryMenu() {}
}
