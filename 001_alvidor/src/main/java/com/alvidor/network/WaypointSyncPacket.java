/*
 * Mirrors the server's stored waypoint onto the client as a set flag plus an x and z pair. The
 * fields are written and read in the same order, then applied to WaypointMarker on the client
 * thread.
 */
package com.alvidor.network;

import com.alvidor.client.gui.WaypointMarker;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S->C: sync the player's waypoint state to the client. The client caches
 * it in {@link WaypointMarker}; {@code set == false} clears the marker.
 */
public final class WaypointSyncPacket {

    public final boolean set;
    public final double x;
    public final double z;

    public WaypointSyncPacket(boolean set, double x, double z) {
        this.set = set;
        this.x = x;
        this.z = z;
    }

    public static void encode(WaypointSyncPacket pkt, FriendlyByteBuf buf) {
        // x and z are sent even when set is false, so the layout stays fixed and decode always
        // reads all three.
        buf.writeBoolean(pkt.set);
        buf.writeDouble(pkt.x);
        buf.writeDouble(pkt.z);
    }

    public static WaypointSyncPacket decode(FriendlyByteBuf buf) {
        return new WaypointSyncPacket(buf.readBoolean(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(WaypointSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // When set is false the coordinates are ignored and the marker is cleared.
            if (pkt.set) WaypointMarker.set(pkt.x, pkt.z);
            else WaypointMarker.clear();
        }));
        ctx.get().setPacketHandled(true);
    }
}
