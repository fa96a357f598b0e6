// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.gui;

public class ModListScreen extends net.minecraft.client.gui.screens.Screen {
    public ModListScreen() {}
    public ModListScreen(net.minecraft.client.gui.screens.Screen a0) {}
}
