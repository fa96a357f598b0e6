// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.protocol.game;

public class ClientboundUpdateAttributesPacket implements net.minecraft.network.protocol.Packet {
    public ClientboundUpdateAttributesPacket() {}
    public java.lang.Object m_133591_() { return null; }
}
