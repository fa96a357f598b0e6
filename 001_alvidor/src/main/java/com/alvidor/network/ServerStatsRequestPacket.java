/*
 * Empty client request that makes the server send a fresh ServerStatsPacket back to the sender. On
 * the server thread it drops requests with no sender and allows each player at most one reply per
 * two seconds, tracked in a weak map of last-served times.
 */
package com.alvidor.network;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record ServerStatsRequestPacket() {

    /** At most one snapshot every two seconds per player. */
    private static final long MIN_INTERVAL_NANOS = 2_000_000_000L;
    private static final Map<ServerPlayer, Long> LAST_REQUEST = new WeakHashMap<>();

    public static void encode(ServerStatsRequestPacket pkt, FriendlyByteBuf buf) {}

    public static ServerStatsRequestPacket decode(FriendlyByteBuf buf) {
        return new ServerStatsRequestPacket();
    }

    public static void handle(ServerStatsRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            long now = System.nanoTime();
            Long last = LAST_REQUEST.get(sp);
            // A request 1.5 s after the last served one is dropped without updating the time, so
            // the window always counts from the last reply actually sent.
            if (last != null && now - last < MIN_INTERVAL_NANOS) return;
            LAST_REQUEST.put(sp, now);
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), ServerStatsPacket.of(sp));
        });
        ctx.get().setPacketHandled(true);
    }
}
