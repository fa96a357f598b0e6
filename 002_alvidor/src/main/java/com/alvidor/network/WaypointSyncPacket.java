/*
 * Tells the client where the stored waypoint is, or that there is none. It has the same
 * boolean-x-z layout as the set request but travels the other way. handle runs on the client main
 * thread and either places or clears the WaypointMarker.
 */
package com.alvidor.network;

import com.alvidor.client.gui.WaypointMarker;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C: 저장된 웨이포인트 좌표 동기화 — 클라 마커를 설정하거나 지운다. */
public final class WaypointSyncPacket {

    /**
     * false means clear the marker, and x and z are then ignored.
     */
    public final boolean set;
    public final double x;
    public final double z;

    public WaypointSyncPacket(boolean set, double x, double z) {
        this.set = set;
        this.x = x;
        this.z = z;
    }

    public static void encode(WaypointSyncPacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.set);
        buf.writeDouble(pkt.x);
        buf.writeDouble(pkt.z);
    }

    public static WaypointSyncPacket decode(FriendlyByteBuf buf) {
        return new WaypointSyncPacket(buf.readBoolean(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(WaypointSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor keeps the WaypointMarker calls off the dedicated server, and enqueueWork
        // moves them onto the main thread.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> {
                    if (pkt.set) WaypointMarker.set(pkt.x, pkt.z);
                    else WaypointMarker.clear();
                }));
        ctx.get().setPacketHandled(true);
    }
}
