// Stand-in for Minecraft's Packet (host class; no registry serves Minecraft): a vanilla network packet.
package net.minecraft.network.protocol;

public interface Packet<T> {
    /* members written from the mod's callers */
    default void m_5779_(net.minecraft.network.FriendlyByteBuf a0) {}
    /* end of members written from callers */
}
