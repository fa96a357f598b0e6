/*
 * Carries the server's complete list of patrol waypoint markers to the client, where handle passes
 * the whole list to PatrolMarkers.set on the client thread. encode writes the marker count and
 * then each marker's x, z, colour and live flag, and decode reads them back in that same order, so
 * the two methods must always change together.
 */
package com.alvidor.network;

import com.alvidor.client.gui.PatrolMarkers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C: replaces the full set of patrol waypoint markers in the client cache.
 */
public final class PatrolMarkerPacket {

    public record M(int x, int z, int color, boolean live) {}

    public final List<M> markers;

    public PatrolMarkerPacket(List<M> markers) { this.markers = markers; }

    public static void encode(PatrolMarkerPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.markers.size());
        for (M m : pkt.markers) {
            buf.m_130130_(m.x());
            buf.m_130130_(m.z());
            buf.writeInt(m.color());
            buf.writeBoolean(m.live());
        }
    }

    public static PatrolMarkerPacket decode(FriendlyByteBuf buf) {
        // The count comes first and pre-sizes the list. A count of zero yields an empty list,
        // which is still handed on to PatrolMarkers.set.
        int n = buf.m_130242_();
        List<M> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so x, z, colour and live come off the buffer
            // in the order encode wrote them.
            list.add(new M(buf.m_130242_(), buf.m_130242_(), buf.readInt(), buf.readBoolean()));
        }
        return new PatrolMarkerPacket(list);
    }

    public static void handle(PatrolMarkerPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The update is queued onto the main thread and runs only on a physical client. On a
        // dedicated server the inner lambda is never run.
        ctx.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PatrolMarkers.set(pkt.markers)));
        ctx.get().setPacketHandled(true);
    }
}
