/*
 * Handles a client's request to leave its faction, which carries no data, so encode writes nothing
 * and decode returns a fresh instance. On the server the handler clears PvP state, removes the
 * player through PlayerFactionData.leave and, on success, resyncs PvP, tells the player and
 * rebroadcasts faction names. The beacon screen snapshot is resent whenever a sender exists, so
 * the client panel shows the outcome whether or not the leave went through.
 */
package com.alvidor.network;

import com.alvidor.factions.PlayerFactionData;
import com.alvidor.pvp.PvpStatus;
import com.alvidor.pvp.PvpSync;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client → server: 'Leave Faction'. The server removes the player from the faction.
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
            // Clear the PvP state before the player leaves the faction.
            if (pf.parentOf(sp.m_20148_()) != null)
                PvpStatus.beforeLeave(sp.m_284548_(), sp.m_20148_());
            // When leave returns false, no PvP sync, message or name broadcast is sent; only the
            // snapshot below goes out.
            if (pf.leave(sp.m_284548_(), sp.m_20148_())) {
                PvpSync.sendTo(sp, null);
                FeedbackPacket.reply(sp, Component.m_237115_("alvidor.msg.faction.left"), true);
                PlayerFactionNamesPacket.broadcast(sp.m_20194_());
            }

            BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(sp);
            if (snapshot != null)
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), snapshot);
        });
        ctx.get().setPacketHandled(true);
    }
}
