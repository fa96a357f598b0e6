package com.alvidor.network;

import com.alvidor.factions.PlayerFactionData;
import com.alvidor.territory.TerritoryData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client&nbsp;→ server: <b>invite the named player into my faction</b>.
 *
 * <p>Preconditions: sender must own a beacon ({@code beaconOf != null}); the named
 * player must be online on the same server. If the player is not found or the invite
 * fails, the inviter gets a warning back and nothing else happens.
 */
public final class FactionInvitePacket {

    public final String name;

    public FactionInvitePacket(String name) {
        this.name = name;
    }

    public static void encode(FactionInvitePacket pkt, FriendlyByteBuf buf) {
        // The 32 passed here must stay equal to the 32 in decode.
        buf.m_130072_(pkt.name, 32);
    }

    public static FactionInvitePacket decode(FriendlyByteBuf buf) {
        return new FactionInvitePacket(buf.m_130136_(32));
    }

    public static void handle(FactionInvitePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;

            // A sender without a beacon gets no reply at all, unlike the not-found and failed
            // cases below.
            if (TerritoryData.get(sp.m_284548_()).beaconOf(sp.m_20148_()) == null) return;

            // The name is trimmed first, so spaces around it do not cause a miss.
            ServerPlayer target = sp.m_20194_().m_6846_().m_11255_(pkt.name.trim());
            if (target == null) {
                FeedbackPacket.reply(sp, Component.m_237115_(
                        "alvidor.msg.beacon.ally_not_found"), true);
                return;
            }

            PlayerFactionData pf = PlayerFactionData.get(sp.m_284548_());
            PlayerFactionData.InviteResult r = pf.invite(sp.m_20148_(), target.m_20148_());
            // Every result other than OK gets the same failure message. The specific reason is not
            // shown to the inviter.
            if (r != PlayerFactionData.InviteResult.OK) {
                FeedbackPacket.reply(sp, Component.m_237115_(
                        "alvidor.msg.faction.invite_failed"), true);
                return;
            }

            // The inviter's message goes to the overlay, while the target's goes to chat (overlay
            // false).
            FeedbackPacket.reply(sp, Component.m_237110_(
                    "alvidor.msg.faction.invite_sent", target.m_7755_().getString()), true);
            FeedbackPacket.reply(target, Component.m_237110_(
                    "alvidor.msg.faction.invite_received",
                    sp.m_7755_().getString(), pf.nameOf(sp.m_20148_())), false);

            // Leader's own screen now shows the outgoing invite.
            BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(sp);
            if (snapshot != null)
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), snapshot);
        });
        ctx.get().setPacketHandled(true);
    }
}
