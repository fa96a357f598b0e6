package com.alvidor.network;

import com.alvidor.limbo.PlayerWaypointState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C->S: save (or clear) the player's waypoint. The server checks the
 * sender and stores it via {@link PlayerWaypointState}.
 */
public final class WaypointSetPacket {

    /** {@code true} = set to (x,z); {@code false} = clear. */
    public final boolean set;
    public final double x;
    public final double z;

    public WaypointSetPacket(boolean set, double x, double z) {
        this.set = set;
        this.x = x;
        this.z = z;
    }

    public static void encode(WaypointSetPacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.set);
        // x and z are sent even when set is false. Decode always reads the flag, then x, then z.
        buf.writeDouble(pkt.x);
        buf.writeDouble(pkt.z);
    }

    public static WaypointSetPacket decode(FriendlyByteBuf buf) {
        return new WaypointSetPacket(buf.readBoolean(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(WaypointSetPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A packet with no sender is dropped. The waypoint saved always belongs to the sending
            // player, never to another player.
            if (player == null) return;
            PlayerWaypointState.save(player, pkt.set, pkt.x, pkt.z);
        });
        ctx.get().setPacketHandled(true);
    }
}
