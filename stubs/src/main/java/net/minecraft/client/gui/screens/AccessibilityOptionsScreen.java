// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.screens;

public class AccessibilityOptionsScreen extends net.minecraft.client.gui.screens.Screen {
    public AccessibilityOptionsScreen() {}
    public AccessibilityOptionsScreen(net.minecraft.client.gui.screens.Screen a0, net.minecraft.client.Options a1) {}
}
