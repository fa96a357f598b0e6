// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    // The client's connection to its server.
    private net.minecraft.network.Connection connection;
    public ClientPacketListener() {}
    /** The client's game connection over the connection. */
    public ClientPacketListener(net.minecraft.network.Connection connection) { this.connection = connection; }
    public void m_246623_(String a0) {}
    public java.util.Collection<net.minecraft.client.multiplayer.PlayerInfo> m_105142_() { return java.util.List.of(); }
    /** The connection to the server. */
    public net.minecraft.network.Connection m_104910_() { return connection; }
}
