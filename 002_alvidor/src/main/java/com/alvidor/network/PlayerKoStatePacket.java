/*
 * Tells clients which pose state a player is in, as the player's UUID plus one state byte. On the
 * client dist both are passed to ClientKoPoseTracker.applyState.
 */
package com.alvidor.network;

import com.alvidor.client.ClientKoPoseTracker;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PlayerKoStatePacket(UUID playerUUID, byte state) {

    /**
     * Codes for the state byte; decode does not check them, so a byte outside 0 to 5 reaches the
     * tracker unchanged.
     */
    public static final byte STATE_NORMAL   = 0;
    public static final byte STATE_CRAWL    = 1;
    public static final byte STATE_KO       = 2;
    public static final byte STATE_SHOCK    = 3;

    public static final byte STATE_PLAYING_DEAD = 4;

    public static final byte STATE_LIMP     = 5;

    public static void encode(PlayerKoStatePacket pkt, FriendlyByteBuf buf) {
        buf.m_130077_(pkt.playerUUID);
        buf.writeByte(pkt.state);
    }

    public static PlayerKoStatePacket decode(FriendlyByteBuf buf) {
        return new PlayerKoStatePacket(buf.m_130259_(), buf.readByte());
    }

    public static void handle(PlayerKoStatePacket pkt,
                              Supplier<NetworkEvent.Context> ctx) {
        // Queued so applyState runs on the main thread instead of the network thread that decoded
        // the packet.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> ClientKoPoseTracker.applyState(
                                pkt.playerUUID, pkt.state)));
        ctx.get().setPacketHandled(true);
    }
}
