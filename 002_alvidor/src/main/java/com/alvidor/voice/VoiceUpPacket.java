/*
 * Carries one μ-law voice frame from a client to the server. decode caps the data at MAX bytes.
 * handle takes the sending player from the context and queues VoiceServer.relay as deferred work,
 * so the fan-out to nearby players runs outside the packet's network callback. The packet is
 * marked handled whether or not a sender is present.
 */
package com.alvidor.voice;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Клиент → сервер: кадр голоса в μ-law. */
public final class VoiceUpPacket {

    /** Предел длины данных в байтах. */
    static final int MAX = 1400;

    final byte[] data;

    public VoiceUpPacket(byte[] data) {
        this.data = data;
    }

    public static void encode(VoiceUpPacket packet, FriendlyByteBuf buf) {
        buf.m_130087_(packet.data);
    }

    public static VoiceUpPacket decode(FriendlyByteBuf buf) {
        return new VoiceUpPacket(buf.m_130101_(MAX));
    }

    public static void handle(VoiceUpPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        // getSender gives null when there is no sending server player, and in that case the frame
        // is dropped.
        if (sender != null) {
            ctx.get().enqueueWork(() -> VoiceServer.relay(sender, packet.data));
        }
        ctx.get().setPacketHandled(true);
    }
}
