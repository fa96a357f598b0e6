/*
 * Carries the server's AI settings for one player to that player's client. sendTo reads the toggle
 * array and the follow-style ordinal from SquadAiConfig, and handle passes them to AiConfigState
 * on the client side only. The wire layout is a length byte, one boolean per toggle, then the
 * follow ordinal as a byte.
 */
package com.alvidor.squad.network;

import com.alvidor.client.gui.AiConfigState;
import com.alvidor.network.KenshiPackets;
import com.alvidor.squad.SquadAiConfig;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class AiConfigSyncPacket {

    public final boolean[] toggles;
    public final int       followOrd;

    public AiConfigSyncPacket(boolean[] toggles, int followOrd) {
        this.toggles = toggles; this.followOrd = followOrd;
    }

    public static void sendTo(ServerPlayer p) {
        SquadAiConfig cfg = SquadAiConfig.get(p.f_8924_);
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new AiConfigSyncPacket(cfg.toggles(p.m_20148_()), cfg.followStyle(p.m_20148_()).ordinal()));
    }

    private static void writeBools(FriendlyByteBuf buf, boolean[] b) {
        // The count takes one byte, so readBools treats it as unsigned and can read back at most
        // 255 toggles.
        buf.writeByte(b.length); for (boolean v : b) buf.writeBoolean(v);
    }
    private static boolean[] readBools(FriendlyByteBuf buf) {
        boolean[] b = new boolean[buf.readByte() & 0xFF];
        for (int i = 0; i < b.length; i++) b[i] = buf.readBoolean(); return b;
    }

    public static void encode(AiConfigSyncPacket m, FriendlyByteBuf buf) {
        writeBools(buf, m.toggles); buf.writeByte(m.followOrd);
    }

    public static AiConfigSyncPacket decode(FriendlyByteBuf buf) {
        boolean[] t = readBools(buf);
        // Masking with 0xFF keeps ordinals 128..255 positive here, unlike the signed idx in
        // AiConfigSetPacket.
        return new AiConfigSyncPacket(t, buf.readByte() & 0xFF);
    }

    public static void handle(AiConfigSyncPacket m, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the AiConfigState call only where the Dist is CLIENT.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> AiConfigState.receive(m.toggles, m.followOrd)));
        ctx.get().setPacketHandled(true);
    }
}
