/*
 * Lets a client ask the server to set its faction's custom color: the handler forces full opacity
 * and stores the color in PlayerFactionData. Only when that store reports success does it resend
 * the sender's beacon screen snapshot and rebroadcast faction names to everyone.
 */
package com.alvidor.network;

import com.alvidor.factions.PlayerFactionData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class FactionColorPacket {
    public final int color;
    public FactionColorPacket(int color) { this.color = color; }

    public static void encode(FactionColorPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.color);
    }

    public static FactionColorPacket decode(FriendlyByteBuf buf) {
        return new FactionColorPacket(buf.readInt());
    }

    public static void handle(FactionColorPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            // Keeps only the low 24 RGB bits and sets alpha to 0xFF, e.g. a sent 0x12ABCDEF is
            // stored as 0xFFABCDEF, so no stored color is translucent whatever the client sends.
            int opaque = 0xFF000000 | (pkt.color & 0x00FFFFFF);
            PlayerFactionData pf = PlayerFactionData.get(sp.m_284548_());
            if (!pf.setCustomColor(sp.m_20148_(), opaque)) return;

            BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(sp);
            if (snapshot != null)
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), snapshot);
            PlayerFactionNamesPacket.broadcast(sp.m_20194_());
        });
        ctx.get().setPacketHandled(true);
    }
}
