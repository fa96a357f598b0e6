package com.alvidor.network;

import com.alvidor.combat.player.PlayerLimbHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * C-&gt;S: the player pressed a movement key while playing dead; the server ends playing dead.
 * No payload.
 */
public final class CancelPretendPacket {

    public static void encode(CancelPretendPacket pkt, FriendlyByteBuf buf) {}

    public static CancelPretendPacket decode(FriendlyByteBuf buf) {
        return new CancelPretendPacket();
    }

    public static void handle(CancelPretendPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onServer(ctx, PlayerLimbHandler::clearPlayingDead);
    }
}
