// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.screens;

public class ConnectScreen extends net.minecraft.client.gui.screens.Screen {
    public ConnectScreen() {}
    public static void m_278792_(net.minecraft.client.gui.screens.Screen a0, net.minecraft.client.Minecraft a1, java.lang.Object a2, net.minecraft.client.multiplayer.ServerData a3, boolean a4) {}
}
