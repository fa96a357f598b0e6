// Stand-in for Minecraft's ContainerScreen (host class; no registry serves Minecraft): the screen of the generic chest
// menus, its image as high as the menu's rows of slots above the player's inventory.
package net.minecraft.client.gui.screens.inventory;

public class ContainerScreen extends AbstractContainerScreen<net.minecraft.world.inventory.ChestMenu> {
    public ContainerScreen(net.minecraft.world.inventory.ChestMenu a0, net.minecraft.world.entity.player.Inventory a1, net.minecraft.network.chat.Component a2) {
        super(a0, a1, a2);
        f_97727_ = 114 + a0.m_39265_() * 18;
    }
}
