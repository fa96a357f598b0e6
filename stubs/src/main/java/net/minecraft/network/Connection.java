// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network;

public class Connection {
    public Connection() {}
    public Connection(net.minecraft.network.protocol.PacketFlow a0) {}
    public int m_129542_() { return 0; }
    public int m_129543_() { return 0; }
    public boolean m_129536_() { return false; }
}
