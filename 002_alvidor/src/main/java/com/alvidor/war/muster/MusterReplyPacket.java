/*
 * Server-to-client packet carrying one refusal text. The server sends it with sendTo, and on the
 * client the text is shown in the campaign muster screen. It is built by MusterServer.refuse
 * together with the general feedback message.
 */
package com.alvidor.war.muster;

import com.alvidor.client.ui.war.CampaignMusterScreen;
import com.alvidor.network.KenshiPackets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** S→C: отказ контроллера (цель не взята, маяка нет) текстом в окно сбора. */
public final class MusterReplyPacket {

    public final Component text;

    public MusterReplyPacket(Component text) {
        this.text = text;
    }

    public static void sendTo(ServerPlayer sp, Component text) {
        // Addressed to this one player only, not to everyone near them.
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new MusterReplyPacket(text));
    }

    public static void encode(MusterReplyPacket p, FriendlyByteBuf buf) {
        buf.m_130083_(p.text);
    }

    public static MusterReplyPacket decode(FriendlyByteBuf buf) {
        return new MusterReplyPacket(buf.m_130238_());
    }

    public static void handle(MusterReplyPacket p, Supplier<NetworkEvent.Context> ctx) {
        // Handling goes through KenshiPackets.onClient, so CampaignMusterScreen.reply is only
        // reached on the client side.
        KenshiPackets.onClient(ctx, () -> CampaignMusterScreen.reply(p.text));
    }
}
