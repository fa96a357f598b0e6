package com.alvidor.network;

import com.alvidor.factions.PlayerFactionData;
import com.alvidor.pvp.PvpStatus;
import com.alvidor.pvp.PvpSync;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client&nbsp;→ server: <b>accept or decline a recruitment invite</b> from the
 * given leader.
 */
public final class FactionInviteRespondPacket {

    public final UUID leader;
    public final boolean accept;

    public FactionInviteRespondPacket(UUID leader, boolean accept) {
        this.leader = leader;
        this.accept = accept;
    }

    public static void encode(FactionInviteRespondPacket pkt, FriendlyByteBuf buf) {
        buf.m_130077_(pkt.leader);
        buf.writeBoolean(pkt.accept);
    }

    public static FactionInviteRespondPacket decode(FriendlyByteBuf buf) {
        return new FactionInviteRespondPacket(buf.m_130259_(), buf.readBoolean());
    }

    public static void handle(FactionInviteRespondPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;

            PlayerFactionData pf = PlayerFactionData.get(sp.m_284548_());
            // May be null when the leader is offline. It is used only for the acceptance notice.
            ServerPlayer leaderPlayer = sp.m_20194_().m_6846_().m_11259_(pkt.leader);

            if (pkt.accept) {
                // Only an invite still pending from a leader can be accepted; anything else joins
                // nothing, so nothing is cleared, sent or announced.
                if (!pf.invitesFor(sp.m_20148_()).contains(pkt.leader) || !pf.isLeader(pkt.leader)) return;
                // A non-null reason blocks the join. The player is told and the handler returns
                // before the screen refresh.
                Component why = PvpStatus.joinBlock(sp.m_284548_(), sp.m_20148_());
                if (why != null) {
                    FeedbackPacket.reply(sp, why, true);
                    return;
                }

                // Clear the PvP state of the old faction before joining the new one.
                PvpStatus.beforeLeave(sp.m_284548_(), sp.m_20148_());
                // The faction name is taken before acceptInvite runs. It is the name shown in the
                // confirmation message.
                String factionName = pf.nameOf(pkt.leader);
                // The invite and the leader were checked above, so the join takes place.
                pf.acceptInvite(pkt.leader, sp.m_20148_());
                // This runs after acceptInvite, matching beforeLeave before it. The sync that
                // follows pushes the new state to the client.
                PvpStatus.afterJoin(sp.m_284548_(), sp.m_20148_());
                PvpSync.sendTo(sp, null);

                PlayerFactionNamesPacket.broadcast(sp.m_20194_());

                FeedbackPacket.reply(sp, Component.m_237110_(
                        "alvidor.msg.faction.invite_you_accepted", factionName), true);
                if (leaderPlayer != null)
                    FeedbackPacket.reply(leaderPlayer, Component.m_237110_(
                            "alvidor.msg.faction.invite_accepted",
                            sp.m_7755_().getString()), false);
            } else {
                // Declining notifies only the sender, never the leader.
                pf.declineInvite(pkt.leader, sp.m_20148_());
                FeedbackPacket.reply(sp, Component.m_237115_(
                        "alvidor.msg.faction.invite_you_declined"), true);
            }

            // Refresh the sender's beacon screen.
            BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(sp);
            if (snapshot != null)
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), snapshot);
        });
        ctx.get().setPacketHandled(true);
    }
}
