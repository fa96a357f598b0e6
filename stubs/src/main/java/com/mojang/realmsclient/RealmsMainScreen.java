// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.realmsclient;

public class RealmsMainScreen extends net.minecraft.client.gui.screens.Screen {
    public RealmsMainScreen() {}
    public RealmsMainScreen(net.minecraft.client.gui.screens.TitleScreen a0) {}
}
