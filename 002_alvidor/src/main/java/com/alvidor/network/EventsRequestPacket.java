package com.alvidor.network;

import com.alvidor.entity.npc.patrol.WorldEventLog;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C-&gt;S: the events or diplomacy screen wants a fresh {@link EventsDataPacket}. No payload: the
 * server sends the sender the events they may see.
 */
public final class EventsRequestPacket {

    public static void encode(EventsRequestPacket pkt, FriendlyByteBuf buf) {}

    public static EventsRequestPacket decode(FriendlyByteBuf buf) {
        return new EventsRequestPacket();
    }

    public static void handle(EventsRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            // The log lives in the overworld's data, whatever level the player is in.
            WorldEventLog.get(sp.m_20194_().m_129783_()).sendTo(sp);
        });
        ctx.get().setPacketHandled(true);
    }
}
