// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.protocol.game;

public class ClientboundBlockUpdatePacket {
    public ClientboundBlockUpdatePacket() {}
    public ClientboundBlockUpdatePacket(net.minecraft.server.level.ServerLevel a0, net.minecraft.core.BlockPos a1) {}
}
