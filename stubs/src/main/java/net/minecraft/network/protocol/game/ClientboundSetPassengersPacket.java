// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.protocol.game;

public class ClientboundSetPassengersPacket implements net.minecraft.network.protocol.Packet {
    public ClientboundSetPassengersPacket(net.minecraft.world.entity.Entity a0) {}
}
