/*
 * Asks the server to hand faction leadership from the sender to another member. The handler leaves
 * validation to PlayerFactionData.transferLeadership. Only on success does it rekey world records
 * through FactionTransfer, log how many moved, rebroadcast faction names and message both players.
 * The sender's beacon snapshot is resent afterwards in either case.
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

/**
 * Client→server: transfers leadership to the chosen faction member.
 * Target and membership are validated server-side
 * ({@link PlayerFactionData#transferLeadership}).
 */
public final class FactionTransferLeadershipPacket {

    /**
     * Uuid of the proposed leader exactly as the client sent it; it is only a request until
     * transferLeadership accepts it.
     */
    public final UUID newLeader;

    public FactionTransferLeadershipPacket(UUID newLeader) {
        this.newLeader = newLeader;
    }

    public static void encode(FactionTransferLeadershipPacket pkt, FriendlyByteBuf buf) {
        buf.m_130077_(pkt.newLeader);
    }

    public static FactionTransferLeadershipPacket decode(FriendlyByteBuf buf) {
        return new FactionTransferLeadershipPacket(buf.m_130259_());
    }

    public static void handle(FactionTransferLeadershipPacket pkt,
                              Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            PlayerFactionData pf = PlayerFactionData.get(sp.m_284548_());
            // Rekeying runs only after transferLeadership succeeds, so a rejected target leaves
            // world records keyed to the sender's uuid.
            if (pf.transferLeadership(sp.m_20148_(), pkt.newLeader)) {
                // Re-key world records from the old leader's uuid to the new leader's.
                int moved = FactionTransfer
                        .rekeyWorld(sp.m_284548_(), sp.m_20148_(), pkt.newLeader);
                // Logs only when at least one record moved; a count of 0 writes nothing.
                if (moved > 0)
                    AlviDor.LOGGER.info(
                            "[Faction] \u043b\u0438\u0434\u0435\u0440\u0441\u0442\u0432\u043e {} \u2192 {}: \u043f\u0435\u0440\u0435\u043d\u0435\u0441\u0435\u043d\u043e \u0437\u0430\u043f\u0438\u0441\u0435\u0439 \u0432\u043b\u0430\u0434\u0435\u043d\u0438\u044f: {}",
                            sp.m_7755_().getString(), pkt.newLeader, moved);
                PlayerFactionNamesPacket.broadcast(sp.m_20194_());
                // When this lookup yields null, the sender's message shows "?" in place of the new
                // leader's name and no message is sent to the new leader.
                ServerPlayer newLeaderPlayer = sp.m_20194_().m_6846_().m_11259_(pkt.newLeader);
                FeedbackPacket.reply(sp, Component.m_237110_(
                        "alvidor.msg.faction.leadership_transferred",
                        newLeaderPlayer != null
                                ? newLeaderPlayer.m_7755_().getString() : "?"), true);
                if (newLeaderPlayer != null)
                    FeedbackPacket.reply(newLeaderPlayer, Component.m_237115_(
                            "alvidor.msg.faction.leadership_received"), false);
            }
            // Fresh panel state — whether or not the transfer went through.
            BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(sp);
            if (snapshot != null)
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), snapshot);
        });
        ctx.get().setPacketHandled(true);
    }
}
