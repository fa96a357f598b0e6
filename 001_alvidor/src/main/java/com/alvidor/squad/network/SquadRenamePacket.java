/*
 * Renames one of the sender's squads on the server thread. The squad is looked up by the sender's
 * id plus the squad id, so only squads listed under the sender can be renamed. After the name is
 * stored, the full squad list is resent.
 */
package com.alvidor.squad.network;

import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Squad rename C2S. Name stripped and must be 1-32 chars.
 */
public final class SquadRenamePacket {
    public final UUID squadId;
    public final String newName;

    public SquadRenamePacket(UUID squadId, String newName) {
        this.squadId = squadId;
        this.newName = newName;
    }

    public static void encode(SquadRenamePacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.squadId);
        // Both sides use a limit of 64 here; the 32-character rule is checked only after trimming.
        buf.m_130072_(msg.newName, 64);
    }

    public static SquadRenamePacket decode(FriendlyByteBuf buf) {
        return new SquadRenamePacket(buf.m_130259_(), buf.m_130136_(64));
    }

    public static void handle(SquadRenamePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player == null) { ctx.get().setPacketHandled(true); return; }
        ctx.get().enqueueWork(() -> {
            String cleaned = msg.newName.strip();
            // A rejected name or an unknown squad returns without a sync, so the client keeps
            // showing the old name.
            if (cleaned.isEmpty() || cleaned.length() > 32) return;
            Squad sq = PlayerSquadData.get(player.f_8924_).findSquad(player.m_20148_(), msg.squadId);
            if (sq == null) return;
            sq.setName(cleaned);
            PlayerSquadData.get(player.f_8924_).m_77762_();
            SquadSyncHelper.syncToPlayer(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
