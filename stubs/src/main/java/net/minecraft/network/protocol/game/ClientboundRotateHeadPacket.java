// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.protocol.game;

public class ClientboundRotateHeadPacket implements net.minecraft.network.protocol.Packet {
    public ClientboundRotateHeadPacket() {}
    public ClientboundRotateHeadPacket(net.minecraft.world.entity.Entity a0, byte a1) {}
}
