/*
 * Hands leadership of the sender's faction to the player with the given UUID, on the server
 * thread. transferLeadership decides. Only when it returns true are the world's ownership records
 * rekeyed from the old leader's UUID to the new one, faction names rebroadcast and both players
 * told. The count of moved records is logged only when it is above zero. The sender's beacon
 * screen is rebuilt whether or not the transfer took place.
 */
package com.alvidor.network;

import com.alvidor.AlviDor;
import com.alvidor.factions.FactionTransfer;
import com.alvidor.factions.PlayerFactionData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** <p>Передача лидерства своей фракции (C2S) игроку с указанным UUID. Проверку
 * выполняет PlayerFactionData.transferLeadership.</p>
 *
 * <p>При успехе {@code FactionTransfer.rekeyWorld} переносит записи владения со
 * старого лидера на нового.</p>
 */
public final class FactionTransferLeadershipPacket {

    /**
     * Target UUID from the client; the current leader is taken from the network context, not from
     * the packet.
     */
    public final UUID newLeader;

    public FactionTransferLeadershipPacket(UUID newLeader) { this.newLeader = newLeader; }

    public static void encode(FactionTransferLeadershipPacket pkt, FriendlyByteBuf buf) {
        // Same UUID pair in encode and decode; the order must match.
        buf.m_130077_(pkt.newLeader);
    }

    public static FactionTransferLeadershipPacket decode(FriendlyByteBuf buf) {
        return new FactionTransferLeadershipPacket(buf.m_130259_());
    }

    public static void handle(FactionTransferLeadershipPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            PlayerFactionData pf = PlayerFactionData.get(sp.m_284548_());
            if (pf.transferLeadership(sp.m_20148_(), pkt.newLeader)) {
                // Rekeying runs only after a successful transfer, so records never move to someone
                // who did not become leader; the count it returns is what gets logged.
                int moved = FactionTransfer.rekeyWorld(
                        sp.m_284548_(), sp.m_20148_(), pkt.newLeader);
                // A count of zero is not logged.
                if (moved > 0) {
                    AlviDor.LOGGER.info(
                            "[Faction] лидерство {} → {}: перенесено записей владения: {}",
                            sp.m_7755_().getString(), pkt.newLeader, moved);
                }
                // Рассылаем обновлённые имена фракций.
                PlayerFactionNamesPacket.broadcast(sp.m_20194_());
                // Уведомляем нового лидера, если он онлайн.
                ServerPlayer newLeaderPlayer =
                        sp.m_20194_().m_6846_().m_11259_(pkt.newLeader);
                // If the new leader is offline the sender's message shows "?" in place of a name.
                sp.m_5661_(Component.m_237110_("alvidor.msg.faction.leadership_transferred",
                        newLeaderPlayer != null ? newLeaderPlayer.m_7755_().getString() : "?"), true);
                // An offline new leader gets no message but still holds leadership.
                if (newLeaderPlayer != null) {
                    newLeaderPlayer.m_5661_(Component.m_237115_("alvidor.msg.faction.leadership_received"), false);
                }
            }
            // This also runs after a refused transfer, so the sender's screen shows the unchanged
            // state.
            BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(sp);
            if (snapshot != null) {
                KenshiPackets.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> sp), snapshot);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
