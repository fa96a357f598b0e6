// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.protocol.game;

public class ClientboundUpdateAttributesPacket implements net.minecraft.network.protocol.Packet {
    public ClientboundUpdateAttributesPacket() {}
    public java.util.List<net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket.AttributeSnapshot> m_133591_() { return null; }
    public static class AttributeSnapshot {
        public AttributeSnapshot() {}
        public net.minecraft.world.entity.ai.attributes.Attribute m_133601_() { return null; }
    }
}
