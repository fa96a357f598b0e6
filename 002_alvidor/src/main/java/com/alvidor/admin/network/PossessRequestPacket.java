/*
 * Carries a request from the client to take control of the entity with the given id; the handler
 * runs on the server thread and passes the id with the sender to Possession.request.
 */
package com.alvidor.admin.network;

import com.alvidor.admin.Possession;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: запрос на управление сущностью с этим id; решает {@link Possession#request}. */
public final class PossessRequestPacket {
    final int entity;

    public PossessRequestPacket(int entity) {
        this.entity = entity;
    }

    public static void encode(PossessRequestPacket p, FriendlyByteBuf buf) {
        // Only the id is sent, with m_130130_, and decode reads it back with m_130242_.
        buf.m_130130_(p.entity);
    }

    public static PossessRequestPacket decode(FriendlyByteBuf buf) {
        return new PossessRequestPacket(buf.m_130242_());
    }

    public static void handle(PossessRequestPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // A packet with no sending player is dropped.
            if (sp != null) Possession.request(sp, p.entity);
        });
        ctx.get().setPacketHandled(true);
    }
}
