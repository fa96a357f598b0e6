// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.screens;

public class ConfirmLinkScreen extends net.minecraft.client.gui.screens.Screen {
    public ConfirmLinkScreen() {}
    public ConfirmLinkScreen(it.unimi.dsi.fastutil.booleans.BooleanConsumer a0, java.lang.String a1, boolean a2) {}
}
