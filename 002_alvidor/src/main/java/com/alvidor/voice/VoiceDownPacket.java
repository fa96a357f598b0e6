/*
 * Carries one voice frame from the server to one client: the speaking entity's id and its μ-law
 * bytes. encode writes the id and then the bytes, and decode reads them back in that order. decode
 * caps the byte array at VoiceUpPacket.MAX, the same limit the upstream packet uses. handle passes
 * the frame to VoiceClient only on the client side, and it marks the packet handled on either
 * side.
 */
package com.alvidor.voice;

import com.alvidor.client.voice.VoiceClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Сервер → клиент: кадр голоса говорящего. */
public final class VoiceDownPacket {

    final int speakerId;
    final byte[] data;

    public VoiceDownPacket(int speakerId, byte[] data) {
        this.speakerId = speakerId;
        this.data = data;
    }

    public static void encode(VoiceDownPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.speakerId);
        buf.m_130087_(packet.data);
    }

    public static VoiceDownPacket decode(FriendlyByteBuf buf) {
        return new VoiceDownPacket(buf.m_130242_(), buf.m_130101_(VoiceUpPacket.MAX));
    }

    public static void handle(VoiceDownPacket packet, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> VoiceClient.receive(packet.speakerId, packet.data));
        ctx.get().setPacketHandled(true);
    }
}
