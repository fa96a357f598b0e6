// Stand-in for Minecraft's ClientGamePacketListener (host class; no registry serves Minecraft): the client's play-packet handler.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
