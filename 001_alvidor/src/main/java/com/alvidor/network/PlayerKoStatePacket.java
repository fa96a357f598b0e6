/*
 * Tells clients which pose a given player is in, identified by UUID and a one-byte state code.
 * handle queues ClientKoPoseTracker.applyState on the client's main thread and does nothing on a
 * dedicated server. The STATE_* constants name the codes 0 to 4.
 */
package com.alvidor.network;

import com.alvidor.client.ClientKoPoseTracker;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C: a player's current KO/pose state, so clients can render that player's
 * avatar in the matching pose.
 */
public record PlayerKoStatePacket(
        UUID playerUUID,
        byte state   // 0 = normal, 1 = crawling, 2 = KO, 3 = shocked, 4 = playing dead
) {
    /**
     * decode does not check the byte against these codes, so any value that is received is passed
     * to the tracker unchanged.
     */
    public static final byte STATE_NORMAL        = 0;
    public static final byte STATE_CRAWL         = 1;
    public static final byte STATE_KO            = 2;
    public static final byte STATE_SHOCK         = 3;
    public static final byte STATE_PLAYING_DEAD  = 4;

    /**
     * The UUID is written before the state byte, and decode reads the two fields in that same
     * order.
     */
    public static void encode(PlayerKoStatePacket pkt, FriendlyByteBuf buf) {
        buf.m_130077_(pkt.playerUUID);
        buf.writeByte(pkt.state);
    }

    public static PlayerKoStatePacket decode(FriendlyByteBuf buf) {
        return new PlayerKoStatePacket(buf.m_130259_(), buf.readByte());
    }

    public static void handle(PlayerKoStatePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientKoPoseTracker.applyState(pkt.playerUUID, pkt.state)));
        ctx.get().setPacketHandled(true);
    }
}
