/*
 * Handles a client request to set the sender's faction colour, on the server thread. The received
 * int is forced opaque and stored with PlayerFactionData.setCustomColor. Only when that call
 * returns true does the server push a fresh beacon screen to the sender and resend beacon markers
 * and faction names to everyone.
 */
package com.alvidor.network;

import com.alvidor.event.WorldTickHandler;
import com.alvidor.factions.PlayerFactionData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * <p>Установка кастомного цвета фракции (C2S). Цвет сохраняется непрозрачным; при
 * успехе игрок получает обновлённый экран маяка, а всем рассылаются маркеры маяков
 * и имена фракций.</p>
 */
public final class FactionColorPacket {

    /**
     * Raw colour as sent by the client; its alpha bits are thrown away in handle.
     */
    public final int color;

    public FactionColorPacket(int color) {
        this.color = color;
    }

    public static void encode(FactionColorPacket pkt, FriendlyByteBuf buf) {
        // encode and decode move one plain int, so they must change together.
        buf.writeInt(pkt.color);
    }

    public static FactionColorPacket decode(FriendlyByteBuf buf) {
        return new FactionColorPacket(buf.readInt());
    }

    public static void handle(FactionColorPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            // Цвет непрозрачный — альфа фиксирована.
            int opaque = 0xFF000000 | (pkt.color & 0xFFFFFF);
            // By here the colour is opaque: the low 24 bits are kept and alpha is set to 0xFF, so
            // 0x12ABCDEF becomes 0xFFABCDEF.
            PlayerFactionData pf = PlayerFactionData.get(sp.m_284548_());
            // On false the handler stops, so there is no screen refresh and no broadcast.
            if (!pf.setCustomColor(sp.m_20148_(), opaque)) return;
            BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(sp);
            // A null snapshot skips only the sender's refresh; the two broadcasts below still run.
            if (snapshot != null) {
                KenshiPackets.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> sp), snapshot);
            }
            WorldTickHandler.sendBeaconMarkers(sp.m_20194_());
            PlayerFactionNamesPacket.broadcast(sp.m_20194_());
        });
        ctx.get().setPacketHandled(true);
    }
}
