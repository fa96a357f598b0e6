/*
 * Tells a client which race id belongs to a given player UUID, and handle records that pair in
 * PlayerModelRaceRegistry on the client's main thread. On a dedicated server the registry call
 * never runs.
 */
package com.alvidor.network;

import com.alvidor.client.limbo.PlayerModelRaceRegistry;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class RaceModelSyncPacket {

    public final UUID   player;
    public final String raceId;

    public RaceModelSyncPacket(UUID player, String raceId) {
        this.player = player;
        this.raceId = raceId;
    }

    public static void encode(RaceModelSyncPacket msg, FriendlyByteBuf buf) {
        // The UUID goes first and the race id second, and decode must read them in this order.
        buf.m_130077_(msg.player);
        buf.m_130070_(msg.raceId);
    }

    public static RaceModelSyncPacket decode(FriendlyByteBuf buf) {
        return new RaceModelSyncPacket(buf.m_130259_(), buf.m_130277_());
    }

    public static void handle(RaceModelSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The registry update is queued onto the main thread and runs only on a physical client.
        context.enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> PlayerModelRaceRegistry.set(msg.player, msg.raceId)
            )
        );
        context.setPacketHandled(true);
    }
}
