/*
 * Sends the player's load and capacity to the client as two floats, which are passed on to
 * ClientBurden.set.
 */
package com.alvidor.network;

import com.alvidor.client.ui.ClientBurden;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's carried weight and carrying capacity, pushed to the client as a
 * snapshot.
 */
public record BurdenPacket(float load, float capacity) {

    public static void encode(final BurdenPacket pkt, final FriendlyByteBuf buf) {
        buf.writeFloat(pkt.load);
        buf.writeFloat(pkt.capacity);
    }

    /**
     * The floats are read in the order they were written, load before capacity.
     */
    public static BurdenPacket decode(final FriendlyByteBuf buf) {
        return new BurdenPacket(buf.readFloat(), buf.readFloat());
    }

    public static void handle(final BurdenPacket pkt, final Supplier<NetworkEvent.Context> ctx) {
        // The update is handed to KenshiPackets.onClient together with the context.
        KenshiPackets.onClient(ctx, () -> ClientBurden.set(pkt.load, pkt.capacity));
    }
}
