// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.screens.worldselection;

public class SelectWorldScreen extends net.minecraft.client.gui.screens.Screen {
    public SelectWorldScreen() {}
    public SelectWorldScreen(net.minecraft.client.gui.screens.Screen a0) {}
}
