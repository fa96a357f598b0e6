package com.alvidor.network;

import com.alvidor.factions.PlayerFactionData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * <p>Выход игрока из его фракции (C2S), без параметров. Решение принимает
 * PlayerFactionData.leave.</p>
 *
 * <p>После успешного выхода всем рассылаются обновлённые имена фракций; игрок в любом
 * случае получает обновлённый экран маяка.</p>
 */
public final class FactionLeavePacket {

    public static void encode(FactionLeavePacket pkt, FriendlyByteBuf buf) {}

    public static FactionLeavePacket decode(FriendlyByteBuf buf) {
        return new FactionLeavePacket();
    }

    public static void handle(FactionLeavePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            PlayerFactionData pf = PlayerFactionData.get(sp.m_284548_());
            // Names are broadcast only when leave reports success.
            if (pf.leave(sp.m_284548_(), sp.m_20148_())) {
                sp.m_5661_(Component.m_237115_("alvidor.msg.faction.left"), true);
                PlayerFactionNamesPacket.broadcast(sp.m_20194_());
            }
            // Обновляем экран маяка у игрока.
            BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(sp);
            if (snapshot != null) {
                KenshiPackets.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> sp), snapshot);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
