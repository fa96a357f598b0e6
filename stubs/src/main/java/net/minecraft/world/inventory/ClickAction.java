// Stand-in for Minecraft's ClickAction (host class; no registry serves Minecraft), written from the mod's callers: which mouse button clicked a slot.
package net.minecraft.world.inventory;

public class ClickAction {
    public static net.minecraft.world.inventory.ClickAction PRIMARY = new ClickAction();
    public static net.minecraft.world.inventory.ClickAction SECONDARY = new ClickAction();
    public ClickAction() {}
}
