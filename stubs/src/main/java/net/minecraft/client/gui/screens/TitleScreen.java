// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.screens;

public class TitleScreen extends net.minecraft.client.gui.screens.Screen {
    public static net.minecraft.client.renderer.CubeMap f_96716_ = null;
    public TitleScreen() {}
}
