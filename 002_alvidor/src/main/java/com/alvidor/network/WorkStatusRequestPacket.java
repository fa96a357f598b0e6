package com.alvidor.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * C-&gt;S: a beacon screen polls the work status of the player's city workers; the server answers
 * with a {@link WorkStatusPacket}. No payload.
 */
public final class WorkStatusRequestPacket {

    public static void encode(WorkStatusRequestPacket pkt, FriendlyByteBuf buf) {}

    public static WorkStatusRequestPacket decode(FriendlyByteBuf buf) {
        return new WorkStatusRequestPacket();
    }

    public static void handle(WorkStatusRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onServer(ctx, WorkStatusPacket::sendTo);
    }
}
