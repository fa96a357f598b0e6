package com.alvidor.squad.network;

import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server: delete the player's Squad.
 *
 * <p><b>Guards:</b>
 * <ul>
 *   <li>Don't delete system squads ({@link Squad#isSystem()}).</li>
 *   <li>Don't delete a squad that is on a campaign ({@link Squad#onCampaign()}).</li>
 *   <li>Delete only an empty squad; the server checks this independently of
 *       the client.</li>
 * </ul>
 */
public final class SquadDeletePacket {

    /** UUID of the squad to delete. */
    public final UUID squadId;

    public SquadDeletePacket(UUID squadId) {
        this.squadId = squadId;
    }

    public static void encode(SquadDeletePacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.squadId);
    }

    public static SquadDeletePacket decode(FriendlyByteBuf buf) {
        return new SquadDeletePacket(buf.m_130259_());
    }

    public static void handle(SquadDeletePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player == null) {
            ctx.get().setPacketHandled(true);
            return;
        }

        ctx.get().enqueueWork(() -> {
            PlayerSquadData psd = PlayerSquadData.get(player.f_8924_);
            Squad squad = psd.findSquad(player.m_20148_(), msg.squadId);
            // A missing, system or campaign squad is ignored silently, and the client gets no
            // feedback.
            if (squad == null || squad.isSystem() || squad.onCampaign()) {
                return;
            }
            // A squad with even one member, loaded or folded, is not deleted, otherwise those
            // members would be left tied to a squad ID that no longer exists.
            if (!squad.getMembers().isEmpty() || !squad.getFoldedData().isEmpty()) {
                return;
            }
            psd.removeSquad(player.m_20148_(), msg.squadId);
            // Only a successful delete resyncs the client; a refused request sends nothing back.
            SquadSyncHelper.syncToPlayer(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
