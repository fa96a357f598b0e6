// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket {
    public ClientboundBlockEntityDataPacket() {}
    public static net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_195640_(java.lang.Object a0) { return null; }
    public net.minecraft.nbt.CompoundTag m_131708_() { return null; }
}
