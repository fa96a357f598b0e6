/*
 * Renames the sender's faction, on the server thread. The name is stripped and silently dropped
 * unless it is 3 to 24 characters long. Otherwise it is stored with setCustomName, the names go
 * out to every player, and the sender's beacon screen is rebuilt.
 */
package com.alvidor.network;

import com.alvidor.factions.PlayerFactionData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * <p>Переименование фракции отправителя (C2S). Имя обрезается от пробелов и
 * принимается только длиной от 3 до 24 символов.</p>
 *
 * <p>Авторизация — по {@code ctx.get().getSender()}: переименовывается именно
 * фракция этого игрока.</p>
 */
public final class FactionRenamePacket {

    /**
     * Raw name as sent; it may carry leading or trailing spaces.
     */
    public final String newName;

    public FactionRenamePacket(String newName) {
        this.newName = newName;
    }

    public static void encode(FactionRenamePacket pkt, FriendlyByteBuf buf) {
        // The 24 limit matches the upper bound checked in handle and must be the same in encode
        // and decode.
        buf.m_130072_(pkt.newName, 24);
    }

    public static FactionRenamePacket decode(FriendlyByteBuf buf) {
        return new FactionRenamePacket(buf.m_130136_(24));
    }

    public static void handle(FactionRenamePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            // strip trims whitespace on both ends: "  Ash  " becomes "Ash" with 3 characters and
            // is kept, while " ab " becomes "ab" and is dropped.
            String cleaned = pkt.newName.strip();
            if (cleaned.length() < 3 || cleaned.length() > 24) return;
            PlayerFactionData pf = PlayerFactionData.get(sp.m_284548_());
            // The broadcast and the refresh below follow this call whatever it did with the name.
            pf.setCustomName(sp.m_20148_(), cleaned);
            // Сразу рассылаем обновлённые имена всем игрокам.
            PlayerFactionNamesPacket.broadcast(sp.m_20194_());
            // Обновляем экран маяка.
            BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(sp);
            // A null snapshot skips only the sender's refresh.
            if (snapshot != null) {
                KenshiPackets.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> sp), snapshot);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
