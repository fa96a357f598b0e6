// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.protocol;

public class BundlePacket<T> implements net.minecraft.network.protocol.Packet<T> {
    public BundlePacket() {}
    public java.lang.Iterable<net.minecraft.network.protocol.Packet<T>> m_264216_() { return null; }
}
