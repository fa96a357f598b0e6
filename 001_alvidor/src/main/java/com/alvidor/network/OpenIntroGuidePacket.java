/*
 * Server-to-client signal with no body: sendTo sends an empty packet to one player, and the client
 * opens IntroGuideScreen when it arrives.
 */
package com.alvidor.network;

import com.alvidor.client.gui.IntroGuideScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * S→C. Server tells the client to open {@link IntroGuideScreen}.
 *
 * <p>The packet carries no payload.
 */
public final class OpenIntroGuidePacket {

    /**
     * Sends the packet only to the given player, through the shared KenshiPackets channel.
     */
    public static void sendTo(ServerPlayer player) {
        KenshiPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new OpenIntroGuidePacket());
    }

    public static void encode(OpenIntroGuidePacket pkt, FriendlyByteBuf buf) {
        // No payload.
    }

    /**
     * Reads nothing, matching encode, which writes nothing.
     */
    public static OpenIntroGuidePacket decode(FriendlyByteBuf buf) {
        return new OpenIntroGuidePacket();
    }

    /**
     * The screen opens on the client main thread and only when running on the client, so the
     * server never touches IntroGuideScreen.
     */
    public static void handle(OpenIntroGuidePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        IntroGuideScreen.open()));
        ctx.get().setPacketHandled(true);
    }
}
