/*
 * Carries a list of beacon markers from server to client. encode writes the count, then for each
 * marker two coordinates and a name through FriendlyByteBuf helpers, then the color with writeInt.
 * decode reads the same fields in the same order, so a change to either side needs the matching
 * change on the other. On the client, handle passes the decoded list to BeaconMarkers.set.
 */
package com.alvidor.network;

import com.alvidor.client.gui.BeaconMarkers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: list of beacon markers (position, name, color) handed to
 * {@link BeaconMarkers} on the client.
 */
public final class BeaconMarkerPacket {

    public final List<M> markers;

    /**
     * Holds only two coordinates per marker, x and z, with no height.
     */
    public record M(int x, int z, String name, int color) {}

    public BeaconMarkerPacket(List<M> markers) { this.markers = markers; }

    public static void encode(BeaconMarkerPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.markers.size());
        for (M m : pkt.markers) {
            buf.m_130130_(m.x());
            buf.m_130130_(m.z());
            buf.m_130070_(m.name());
            buf.writeInt(m.color());
        }
    }

    public static BeaconMarkerPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // The list is presized to the decoded count; a count of 0 gives an empty list.
        List<M> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates these four reads left to right, which matches the x, z, name, color
            // order written by encode.
            list.add(new M(buf.m_130242_(), buf.m_130242_(),
                buf.m_130277_(), buf.readInt()));
        }
        return new BeaconMarkerPacket(list);
    }

    public static void handle(BeaconMarkerPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the BeaconMarkers call only on the client distribution, so it is never
        // reached on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> BeaconMarkers.set(pkt.markers)));
        ctx.get().setPacketHandled(true);
    }
}
