// Stand-in for Minecraft's TransientCraftingContainer (host class; no registry serves Minecraft): a crafting grid of a menu, written from the mod's callers.
package net.minecraft.world.inventory;

public class TransientCraftingContainer implements net.minecraft.world.Container {
    public TransientCraftingContainer(net.minecraft.world.inventory.AbstractContainerMenu a0, int a1, int a2) {}
}
