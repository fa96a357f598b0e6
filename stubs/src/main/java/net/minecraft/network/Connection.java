// Stand-in for Minecraft's Connection (host class; no registry serves Minecraft): a connection over a netty channel; it counts as connected while its channel is open.
package net.minecraft.network;

public class Connection {
    // The channel the connection runs over (none until one is given).
    private io.netty.channel.Channel channel;
    public Connection() {}
    public Connection(net.minecraft.network.protocol.PacketFlow a0) {}
    /** A connection over the channel (the host gives a joining player an in-memory one). */
    public Connection(net.minecraft.network.protocol.PacketFlow a0, io.netty.channel.Channel channel) { this.channel = channel; }
    // The other end of a local (in-memory) connection, as a single player's: what is sent over it is handed to it.
    private java.util.function.Consumer<java.lang.Object> receiver;
    /** A local connection over the channel: each packet sent over it is handed to the receiver (the other side). */
    public Connection(net.minecraft.network.protocol.PacketFlow a0, io.netty.channel.Channel channel, java.util.function.Consumer<java.lang.Object> receiver) {
        this(a0, channel);
        this.receiver = receiver;
    }
    /** Sends a packet: a local connection hands it to the other side; elsewhere nothing takes it off the wire. */
    public void send(java.lang.Object packet) { if (receiver != null && m_129536_()) receiver.accept(packet); }
    /** The average packets received and sent per second (nothing counts them here). */
    public float m_129542_() { return 0.0F; }
    public float m_129543_() { return 0.0F; }
    /** Whether the connection is up: its channel is open. */
    public boolean m_129536_() { return channel != null && channel.isOpen(); }
    /** Closes the connection. */
    public void disconnect() { if (channel != null) channel.close(); }
}
