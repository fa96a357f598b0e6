/*
 * Carries a client request to save or clear the sender's waypoint. Only x and z travel. The server
 * handles it on its main thread and passes the flag and coordinates to PlayerWaypointState.save
 * for the sending player.
 */
package com.alvidor.network;

import com.alvidor.limbo.PlayerWaypointState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C2S: 웨이포인트 저장(set) 또는 해제(!set). 좌표는 x,z만 전송한다. */
public final class WaypointSetPacket {

    /**
     * true saves the waypoint at x,z. false asks for it to be cleared, and the coordinates still
     * travel but carry no meaning.
     */
    public final boolean set;
    public final double x;
    public final double z;

    public WaypointSetPacket(boolean set, double x, double z) {
        this.set = set;
        this.x = x;
        this.z = z;
    }

    /**
     * encode and decode must keep the same boolean, x, z order.
     */
    public static void encode(WaypointSetPacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.set);
        buf.writeDouble(pkt.x);
        buf.writeDouble(pkt.z);
    }

    public static WaypointSetPacket decode(FriendlyByteBuf buf) {
        return new WaypointSetPacket(buf.readBoolean(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(WaypointSetPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // There is no sender when the packet did not come from a connected player, and the
            // request is dropped.
            if (player == null) return;
            PlayerWaypointState.save(player, pkt.set, pkt.x, pkt.z);
        });
        ctx.get().setPacketHandled(true);
    }
}
