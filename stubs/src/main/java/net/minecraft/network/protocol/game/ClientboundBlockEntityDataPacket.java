// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
    public ClientboundBlockEntityDataPacket() {}
    public static net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket m_195640_(net.minecraft.world.level.block.entity.BlockEntity a0) { return null; }
    public net.minecraft.nbt.CompoundTag m_131708_() { return null; }
}
