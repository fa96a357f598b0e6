// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.protocol.game;

public class ServerboundCustomPayloadPacket implements net.minecraft.network.protocol.Packet {
    public ServerboundCustomPayloadPacket() {}
    public net.minecraft.resources.ResourceLocation m_179589_() { return null; }
    public net.minecraft.network.FriendlyByteBuf m_179590_() { return null; }
}
