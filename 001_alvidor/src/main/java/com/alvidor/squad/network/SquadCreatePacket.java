/*
 * An empty request that makes the server add a new squad for the sender, up to ten, and then
 * resync the squad list.
 */
package com.alvidor.squad.network;

import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class SquadCreatePacket {

    public static void encode(SquadCreatePacket m, FriendlyByteBuf b) {}
    public static SquadCreatePacket decode(FriendlyByteBuf b) { return new SquadCreatePacket(); }

    public static void handle(SquadCreatePacket m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        if (p == null) { ctx.get().setPacketHandled(true); return; }
        ctx.get().enqueueWork(() -> {
            PlayerSquadData psd = PlayerSquadData.get(p.f_8924_);
            List<Squad> squads = psd.getSquads(p.m_20148_());
            // At ten or more squads the request is dropped with no message and no sync.
            if (squads.size() >= 10) return;
            // The name comes from the current count, so a player who holds three squads gets
            // "Squad 4".
            String name = "Squad " + (squads.size() + 1);
            psd.addSquad(p.m_20148_(), new Squad(UUID.randomUUID(), name));
            SquadSyncHelper.syncToPlayer(p);
        });
        ctx.get().setPacketHandled(true);
    }
}
