/*
 * Asks the server to remove one of the sender's squads by id. handle deletes the squad only when
 * it has no members and no folded data, and only then resyncs the player's squad list.
 */
package com.alvidor.squad.network;

import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class SquadDeletePacket {

    public final UUID squadId;

    public SquadDeletePacket(UUID squadId) { this.squadId = squadId; }

    public static void encode(SquadDeletePacket m, FriendlyByteBuf b) { b.m_130077_(m.squadId); }
    public static SquadDeletePacket decode(FriendlyByteBuf b) { return new SquadDeletePacket(b.m_130259_()); }

    public static void handle(SquadDeletePacket m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        if (p == null) { ctx.get().setPacketHandled(true); return; }
        ctx.get().enqueueWork(() -> {
            PlayerSquadData psd = PlayerSquadData.get(p.f_8924_);
            Squad sq = psd.findSquad(p.m_20148_(), m.squadId);
            // Only empty squads can be deleted. Unknown ids and squads with members, loaded or
            // folded, are ignored without a message, and no sync is sent.
            if (sq == null || !sq.getMembers().isEmpty() || !sq.getFoldedData().isEmpty()) return;
            // Removal uses the same sender and id as the lookup above, so the squad that passed
            // the checks is the one removed.
            psd.removeSquad(p.m_20148_(), m.squadId);
            SquadSyncHelper.syncToPlayer(p);
        });
        ctx.get().setPacketHandled(true);
    }
}
