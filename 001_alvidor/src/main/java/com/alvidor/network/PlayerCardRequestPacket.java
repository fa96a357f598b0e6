package com.alvidor.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * C→S: "card me another player". The server answers with a {@link PlayerCardPacket}.
 *
 * Server-side gates:
 *  - same dimension
 *  - within {@value #MAX_DIST} blocks of the target
 *  - line of sight
 *  - per-viewer rate limit
 */
public record PlayerCardRequestPacket(UUID target) {

    /** Block distance the viewer may stand from the target. */
    public static final double MAX_DIST = 64.0;
    /** Min ms between card requests from the same player (anti-spam). */
    private static final long MIN_INTERVAL_MS = 250L;

    /** Last-request time in ms, by viewer UUID. */
    private static final Map<UUID, Long> LAST_ASKED = new ConcurrentHashMap<>();

    /** Clear server-side state for a viewer. */
    public static void forget(UUID viewer) {
        // This is the only removal from the map. Without it, an entry stays for every viewer that
        // ever sent a request.
        LAST_ASKED.remove(viewer);
    }

    // --- Wire codec ----------------------------------------------------------

    public static void encode(PlayerCardRequestPacket pkt, FriendlyByteBuf buf) {
        buf.m_130077_(pkt.target);
    }

    public static PlayerCardRequestPacket decode(FriendlyByteBuf buf) {
        return new PlayerCardRequestPacket(buf.m_130259_());
    }

    // --- Server-side handler -------------------------------------------------

    public static void handle(PlayerCardRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer viewer = ctx.get().getSender();
            if (viewer == null) return;

            // Rate limit BEFORE we touch the server-level player list.
            long now = System.currentTimeMillis();
            Long last = LAST_ASKED.get(viewer.m_20148_());
            // For example, a last request at 1000 ms and a new one at 1200 ms are only 200 ms
            // apart, so the new one is dropped. Dropped requests do not refresh the timestamp.
            if (last != null && now - last < MIN_INTERVAL_MS) return;
            // The timestamp is stored before the target checks, so requests for missing, distant
            // or hidden targets also count against the limit.
            LAST_ASKED.put(viewer.m_20148_(), now);

            // Resolve the target, then check dimension, range and line of sight.
            ServerPlayer target = viewer.m_284548_().m_7654_().m_6846_().m_11259_(pkt.target);
            // The target must be online and in the very same level object as the viewer.
            if (target == null || target.m_284548_() != viewer.m_284548_()) return;
            if (viewer.m_20270_(target) > MAX_DIST) return;
            if (!viewer.m_142582_(target)) return;

            // The reply goes only to the viewer who asked, never to the target.
            KenshiPackets.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> viewer),
                    PlayerCardPacket.of(target));
        });
        ctx.get().setPacketHandled(true);
    }
}
