/*
 * Sends an entity's bleed level to clients, where BleedStreams.remote receives it keyed by entity
 * id.
 */
package com.alvidor.network;

import com.alvidor.client.blood.BleedStreams;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * An entity's bleed level, pushed to clients. Routes to {@link BleedStreams}.
 */
public record BleedSyncPacket(int entityId, int levels) {

    public static void encode(final BleedSyncPacket pkt, final FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId).m_130130_(pkt.levels);
    }

    /**
     * Reads the two values in the order encode wrote them, entity id first and level second, so
     * swapping them would mix up the fields.
     */
    public static BleedSyncPacket decode(final FriendlyByteBuf buf) {
        return new BleedSyncPacket(buf.m_130242_(), buf.m_130242_());
    }

    /**
     * The call runs only on the client, and enqueueWork puts it on the main thread.
     */
    public static void handle(final BleedSyncPacket pkt, final Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> BleedStreams.remote(pkt.entityId, pkt.levels)
        ));
        ctx.get().setPacketHandled(true);
    }
}
