package com.alvidor.squad.network;

import com.alvidor.network.FeedbackPacket;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadLimits;
import com.alvidor.squad.SquadNames;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server: create a new Squad for the player. The name comes from
 * {@link SquadNames#of}; the category/role are selected in the GUI after
 * creation via {@link SquadCategoryPacket}.
 *
 * <p>The limit of simultaneous squads is checked here
 * ({@link SquadLimits#squadRoom}; the server verifies independently of the
 * client), with feedback to the actionbar.
 */
public final class SquadCreatePacket {

    /** Empty payload — everything is determined on the server. */
    public static void encode(SquadCreatePacket msg, FriendlyByteBuf buf) {}

    public static SquadCreatePacket decode(FriendlyByteBuf buf) {
        return new SquadCreatePacket();
    }

    public static void handle(SquadCreatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player == null) {
            ctx.get().setPacketHandled(true);
            return;
        }

        ctx.get().enqueueWork(() -> {
            PlayerSquadData psd = PlayerSquadData.get(player.f_8924_);
            List<Squad> squads = psd.getSquads(player.m_20148_());
            // The limit of simultaneous squads — not more than 10 squads per player.
            if (!SquadLimits.squadRoom(squads)) {
                // The 10 in this message is a literal and is not read from SquadLimits, so it does
                // not follow a change to the limit there.
                FeedbackPacket.reply(player,
                        Component.m_237110_("alvidor.msg.squad.too_many", 10),
                        true);
                return;
            }
            // The name index is the squad count before adding, plus one: a player with 3 squads
            // gets index 4 for the new one.
            String name = SquadNames.of(player.f_8924_, player.m_20148_(),
                    SquadNames.Kind.SQUAD, squads.size() + 1);
            // Each new squad gets a fresh random UUID. Category and role are left as the Squad
            // constructor sets them.
            psd.addSquad(player.m_20148_(), new Squad(UUID.randomUUID(), name));
            SquadSyncHelper.syncToPlayer(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
