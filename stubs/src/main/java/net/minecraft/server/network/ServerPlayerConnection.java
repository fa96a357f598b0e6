// Stand-in for Minecraft's server-side player connection (host class; no registry serves Minecraft): a player's game connection; the packets sent through it are kept.
package net.minecraft.server.network;

public class ServerPlayerConnection {
    public net.minecraft.network.Connection f_9742_;
    private net.minecraft.server.level.ServerPlayer player;
    // The packets sent to the player, oldest first.
    private final java.util.List<java.lang.Object> sent = new java.util.ArrayList<>();
    public ServerPlayerConnection() {}
    /** The game connection of the player over the connection. */
    public ServerPlayerConnection(net.minecraft.network.Connection connection, net.minecraft.server.level.ServerPlayer player) {
        this.f_9742_ = connection;
        this.player = player;
    }
    /** Sends a packet to the player: kept. */
    public void m_9829_(java.lang.Object a0) { sent.add(a0); }
    public net.minecraft.server.level.ServerPlayer m_142253_() { return player; }
    /** Disconnects the player: the connection closes and the server's player list lets the player go (logged out, its data saved). */
    public void m_9942_(net.minecraft.network.chat.MutableComponent a0) {
        if (f_9742_ != null) f_9742_.disconnect();
        net.minecraft.server.MinecraftServer server = player == null ? null : player.m_20194_();
        if (server != null && server.m_6846_().m_11259_(player.m_20148_()) == player) server.m_6846_().m_11286_(player);
    }
    public void m_9953_() {}
    /** The packets sent to the player, oldest first. */
    public java.util.List<java.lang.Object> sent() { return java.util.Collections.unmodifiableList(sent); }
}
