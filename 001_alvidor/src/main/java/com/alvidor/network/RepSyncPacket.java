/*
 * Pushes the per-faction reputation int array from the server to the client. There the handler
 * hands it to MapClientCache.onReps on the main thread. encode and decode use one paired buffer
 * call each for the whole array, so they must stay in step.
 */
package com.alvidor.network;

import com.alvidor.client.MapClientCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: push the per-faction reputation array to the
 *  client map cache. */
public final class RepSyncPacket {

    public final int[] reps;

    public RepSyncPacket(int[] reps) { this.reps = reps; }

    public static void encode(RepSyncPacket pkt, FriendlyByteBuf buf) {
        buf.m_130089_(pkt.reps);
    }

    public static RepSyncPacket decode(FriendlyByteBuf buf) {
        return new RepSyncPacket(buf.m_130100_());
    }

    public static void handle(RepSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Runs only on the client, so the map cache is never touched server-side.
        ctx.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> MapClientCache.onReps(pkt.reps)));
        ctx.get().setPacketHandled(true);
    }
}
