// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.multiplayer;

public class ServerStatusPinger {
    public ServerStatusPinger() {}
    public void m_105459_(net.minecraft.client.multiplayer.ServerData a0, java.lang.Runnable a1) throws java.net.UnknownHostException {}
    public void m_105453_() {}
    public void m_105465_() {}
}
