/*
 * Carries no data. On receipt the server kills the sending player if that player is still alive.
 */
package com.alvidor.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: the sender surrenders and is killed. */
public final class SurrenderPacket {

    public static void encode(SurrenderPacket p, FriendlyByteBuf b) {}
    public static SurrenderPacket decode(FriendlyByteBuf b) { return new SurrenderPacket(); }

    public static void handle(SurrenderPacket p, Supplier<NetworkEvent.Context> ctx) {
        // The sender is fetched before the work is queued, and the queued task uses that captured
        // player.
        ServerPlayer sp = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            // Does nothing when there is no sender or when `m_6084_` is false.
            if (sp == null || !sp.m_6084_()) return;
            sp.m_6074_();
        });
        ctx.get().setPacketHandled(true);
    }
}
