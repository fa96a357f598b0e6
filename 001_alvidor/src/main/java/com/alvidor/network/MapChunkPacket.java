/*
 * Carries one piece of a map payload from server to client as raw bytes tagged with which, seq and
 * total. The client side passes all four values unchanged to MapClientCache.onChunk.
 */
package com.alvidor.network;

import com.alvidor.client.MapClientCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C: one chunk of a map payload. */
public final class MapChunkPacket {

    public final int which;
    public final int seq;
    public final int total;
    public final byte[] data;

    public MapChunkPacket(int which, int seq, int total, byte[] data) {
        this.which = which;
        this.seq = seq;
        this.total = total;
        this.data = data;
    }

    public static void encode(MapChunkPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.which);
        buf.m_130130_(pkt.seq);
        buf.m_130130_(pkt.total);
        // The byte array goes last and is read back whole after the three integers, matching
        // decode.
        buf.m_130087_(pkt.data);
    }

    public static MapChunkPacket decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, which keeps the reads in encode's
        // order: which, seq, total, then data.
        return new MapChunkPacket(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130052_());
    }

    public static void handle(MapChunkPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                MapClientCache.onChunk(pkt.which, pkt.seq, pkt.total, pkt.data)));
        ctx.get().setPacketHandled(true);
    }
}
