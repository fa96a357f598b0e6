/*
 * Carries one alert string from the server to a single client, where BiomeTitleHud shows it on the
 * main thread. encode and decode both use a 96 limit. A change to one side must be mirrored on the
 * other, or the two sides will disagree on what they accept.
 */
package com.alvidor.network;

import com.alvidor.client.gui.BiomeTitleHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server → client: show a large screen-centre alert. The handler
 *  routes the text through {@link BiomeTitleHud#alert(String)}. */
public final class ScreenAlertPacket {

    public final String text;

    public ScreenAlertPacket(String text) { this.text = text; }

    public static void encode(ScreenAlertPacket pkt, FriendlyByteBuf buf) {
        buf.m_130072_(pkt.text, 96);
    }

    public static ScreenAlertPacket decode(FriendlyByteBuf buf) {
        return new ScreenAlertPacket(buf.m_130136_(96));
    }

    public static void handle(ScreenAlertPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Client-only, so on a dedicated server the queued work does nothing.
        ctx.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> BiomeTitleHud.alert(pkt.text)));
        ctx.get().setPacketHandled(true);
    }

    /** Helper — send an alert to one client. */
    public static void sendTo(ServerPlayer sp, String text) {
        // The alert goes only to the given player, and nothing is sent to other clients.
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
            new ScreenAlertPacket(text));
    }
}
