// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.screens;

public class ChatOptionsScreen extends net.minecraft.client.gui.screens.Screen {
    public ChatOptionsScreen() {}
    public ChatOptionsScreen(net.minecraft.client.gui.screens.Screen a0, net.minecraft.client.Options a1) {}
}
