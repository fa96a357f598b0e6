// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityDataPacket implements net.minecraft.network.protocol.Packet {
    public ClientboundSetEntityDataPacket() {}
    public int f_133143_() { return 0; }
    public java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> f_133144_() { return null; }
}
