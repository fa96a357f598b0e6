// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    public ClientPacketListener() {}
    public void m_246623_(String a0) {}
    public java.util.Collection<net.minecraft.client.multiplayer.PlayerInfo> m_105142_() { return java.util.List.of(); }
    public net.minecraft.network.Connection m_104910_() { return null; }
}
