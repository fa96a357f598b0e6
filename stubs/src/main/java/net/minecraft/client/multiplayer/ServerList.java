// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.multiplayer;

public class ServerList {
    public ServerList() {}
    public ServerList(net.minecraft.client.Minecraft a0) {}
    public void m_105431_() {}
    public int m_105445_() { return 0; }
    public net.minecraft.client.multiplayer.ServerData m_105432_(int a0) { return null; }
    public void m_105442_() {}
    public void m_233842_(net.minecraft.client.multiplayer.ServerData a0, boolean a1) {}
    public void m_105440_(net.minecraft.client.multiplayer.ServerData a0) {}
    public void m_105434_(int a0, int a1) {}
    public net.minecraft.client.multiplayer.ServerData m_233847_(java.lang.String a0) { return null; }
    public net.minecraft.client.multiplayer.ServerData m_233845_(java.lang.String a0) { return null; }
}
