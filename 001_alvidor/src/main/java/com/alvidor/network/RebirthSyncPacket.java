/*
 * Carries the player's rebirth-deaths count from the server to that player's client. sendTo reads
 * the count from PlayerRaceState and sends it to that one player only. The client handler then
 * stores it in LocalRebirthCache. encode and decode use a paired write and read of one integer, so
 * the two must change together.
 */
package com.alvidor.network;

import com.alvidor.client.limbo.LocalRebirthCache;
import com.alvidor.limbo.PlayerRaceState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server → client sync for the player's rebirth-deaths counter. */
public final class RebirthSyncPacket {

    public final int deaths;

    public RebirthSyncPacket(int deaths) { this.deaths = deaths; }

    public static void encode(RebirthSyncPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.deaths);
    }

    public static RebirthSyncPacket decode(FriendlyByteBuf buf) {
        return new RebirthSyncPacket(buf.m_130242_());
    }

    public static void handle(RebirthSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The cache update runs only on the client, and on the main thread because the work is
        // enqueued.
        ctx.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                LocalRebirthCache.set(pkt.deaths)));
        ctx.get().setPacketHandled(true);
    }

    /** Helper — send the player's current death count to one client. */
    public static void sendTo(ServerPlayer sp) {
        // The count is read when sendTo is called, so any later change needs another send to reach
        // the client.
        KenshiPackets.CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> sp),
            new RebirthSyncPacket(PlayerRaceState.deaths(sp)));
    }
}
