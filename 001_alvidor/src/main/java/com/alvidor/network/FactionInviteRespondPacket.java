/*
 * Applies an invited player's answer to a faction invite, on the server thread. An accept goes
 * through only while an invite from that UUID is still pending and that UUID is still a leader.
 * The player then joins through acceptInvite, faction names are rebroadcast, the responder is
 * told, and so is the leader if online. A decline goes straight to declineInvite without those
 * checks. The responder's beacon screen is rebuilt after either path, except when the accept
 * checks fail and the handler returns early.
 */
package com.alvidor.network;

import com.alvidor.factions.PlayerFactionData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * <p>Ответ приглашённого на приглашение во фракцию (C2S). При принятии вызывается
 * PlayerFactionData.acceptInvite и всем рассылаются имена фракций; при отклонении —
 * PlayerFactionData.declineInvite. В обоих случаях приглашённый получает обновлённый
 * экран маяка.</p>
 */
public final class FactionInviteRespondPacket {

    /**
     * UUID of the player who sent the invite; it keys the pending-invite check, the join and the
     * faction name shown.
     */
    public final UUID leader;
    /**
     * True accepts and false declines.
     */
    public final boolean accept;

    public FactionInviteRespondPacket(UUID leader, boolean accept) {
        this.leader = leader;
        this.accept = accept;
    }

    public static void encode(FactionInviteRespondPacket pkt, FriendlyByteBuf buf) {
        // UUID first, then boolean; decode reads them in the same order.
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

            // Получаем автора приглашения (null, если он не онлайн).
            ServerPlayer leaderPlayer = sp.m_20194_().m_6846_().m_11259_(pkt.leader);

            if (pkt.accept) {
                // The name is looked up from the leader's UUID before the checks, so it is fetched
                // even when the answer is then rejected.
                String factionName = pf.nameOf(pkt.leader);
                // acceptInvite returns nothing: only an invite still pending from a leader joins.
                if (!pf.invitesFor(sp.m_20148_()).contains(pkt.leader) || !pf.isLeader(pkt.leader)) return;
                pf.acceptInvite(pkt.leader, sp.m_20148_());
                // Рассылаем обновлённые имена.
                PlayerFactionNamesPacket.broadcast(sp.m_20194_());
                sp.m_5661_(Component.m_237110_("alvidor.msg.faction.invite_you_accepted", factionName), true);
                // Only an online leader gets a message; an offline leader misses it, though the
                // join has already been applied.
                if (leaderPlayer != null) {
                    leaderPlayer.m_5661_(Component.m_237110_("alvidor.msg.faction.invite_accepted",
                            sp.m_7755_().getString()), false);
                }
            } else {
                // The decline is passed on with no pending-invite check; whatever it does for an
                // unknown leader is up to declineInvite.
                pf.declineInvite(pkt.leader, sp.m_20148_());
                sp.m_5661_(Component.m_237115_("alvidor.msg.faction.invite_you_declined"), true);
            }

            // Обновляем экран маяка у приглашённого.
            BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(sp);
            // A failed accept check has already returned, so no screen is sent in that case.
            if (snapshot != null) {
                KenshiPackets.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> sp), snapshot);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
