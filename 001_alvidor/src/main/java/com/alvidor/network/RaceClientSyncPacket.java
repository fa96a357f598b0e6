/*
 * Carries a single race id string to the client, where handle stores it in LocalRaceCache on the
 * client's main thread. When the packet is handled on a dedicated server, nothing happens.
 */
package com.alvidor.network;

import com.alvidor.client.limbo.LocalRaceCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class RaceClientSyncPacket {

    public final String raceId;

    public RaceClientSyncPacket(String raceId) {
        this.raceId = raceId;
    }

    public static void encode(RaceClientSyncPacket msg, FriendlyByteBuf buf) {
        // The race id is the only field, so this write and the single read in decode must stay
        // paired.
        buf.m_130070_(msg.raceId);
    }

    public static RaceClientSyncPacket decode(FriendlyByteBuf buf) {
        return new RaceClientSyncPacket(buf.m_130277_());
    }

    public static void handle(RaceClientSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The context is fetched once and reused both for queueing the work and for marking the
        // packet handled.
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> LocalRaceCache.set(msg.raceId)
            )
        );
        context.setPacketHandled(true);
    }
}
