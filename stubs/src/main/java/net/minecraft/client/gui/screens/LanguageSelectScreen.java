// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.screens;

public class LanguageSelectScreen extends net.minecraft.client.gui.screens.Screen {
    public LanguageSelectScreen() {}
    public LanguageSelectScreen(net.minecraft.client.gui.screens.Screen a0, net.minecraft.client.Options a1, java.lang.Object a2) {}
}
