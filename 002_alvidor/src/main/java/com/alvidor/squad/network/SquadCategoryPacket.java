package com.alvidor.squad.network;

import com.alvidor.network.FeedbackPacket;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadLimits;
import com.alvidor.territory.Territories;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server: set a squad's category AND/OR city role.
 *
 * <ul>
 *   <li>{@link #categoryOrd} — ordinal into {@link Squad.Category} values; out of range
 *       (e.g. -1) = don't change.</li>
 *   <li>{@link #cityRoleOrd} — ordinal into {@link Squad.CityRole} values; out of range
 *       (e.g. -1) = don't change.</li>
 * </ul>
 *
 * <p>A squad on a campaign is left untouched. The category only changes while the
 * player is inside their own territory and the target category has room for the squad.
 */
public final class SquadCategoryPacket {

    /** Squad UUID. */
    public final UUID squadId;

    /** Category ordinal; out of range = “don't change”. */
    public final int categoryOrd;

    /** City-role ordinal; out of range = “don't change”. */
    public final int cityRoleOrd;

    public SquadCategoryPacket(UUID squadId, int categoryOrd, int cityRoleOrd) {
        this.squadId = squadId;
        this.categoryOrd = categoryOrd;
        this.cityRoleOrd = cityRoleOrd;
    }

    /**
     * Each ordinal goes out as a single byte, so only values 0–255 survive the round trip.
     */
    public static void encode(SquadCategoryPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.squadId);
        buf.writeByte(msg.categoryOrd);
        buf.writeByte(msg.cityRoleOrd);
    }

    public static SquadCategoryPacket decode(FriendlyByteBuf buf) {
        // Masking with 0xFF reads each byte as 0–255. A -1 "don't change" is written as 0xFF and
        // comes back as 255, which is still out of range and so still means "don't change".
        return new SquadCategoryPacket(buf.m_130259_(), buf.readByte() & 0xFF, buf.readByte() & 0xFF);
    }

    public static void handle(SquadCategoryPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // With no sender nothing is queued, but the packet is still marked handled.
        if (player == null) {
            ctx.get().setPacketHandled(true);
            return;
        }

        // The squad is changed inside enqueueWork, so the change runs on the server thread and not
        // on the network thread.
        ctx.get().enqueueWork(() -> {
            Squad squad = PlayerSquadData.get(player.f_8924_).findSquad(player.m_20148_(), msg.squadId);
            if (squad == null) {
                return;
            }
            // Hard: a squad on a campaign keeps its category and role; the player's
            // level data is checked as well as the server-wide data.
            Squad sq = PlayerSquadData.get(player.m_284548_()).findSquad(player.m_20148_(), msg.squadId);
            if (sq != null && sq.onCampaign()) {
                return;
            }
            if (squad.onCampaign()) {
                return;
            }

            Squad.Category[] cats = Squad.Category.values();
            Squad.CityRole[] roles = Squad.CityRole.values();

            if (msg.categoryOrd >= 0 && msg.categoryOrd < cats.length) {
                Squad.Category target = cats[msg.categoryOrd];
                // Picking the category the squad already has skips both the territory check and
                // the room check.
                if (target != squad.getCategory()) {
                    // The category of a squad can only change inside the player's
                    // own territory (see Territories).
                    if (!Territories.playerInOwnTerritory(player.m_284548_(), player)) {
                        FeedbackPacket.reply(player,
                                Component.m_237115_("alvidor.msg.squad.category_only_city")
                                        .m_130940_(ChatFormatting.YELLOW), true);
                    // The target category must also have room for the squad's
                    // headcount (see SquadLimits).
                    } else if (!SquadLimits.room(
                            PlayerSquadData.get(player.f_8924_).getSquads(player.m_20148_()),
                            target, squad.headcount())) {
                        FeedbackPacket.reply(player, SquadLimits.fullMessage(target), true);
                    } else {
                        squad.setCategory(target);
                    }
                }
            }
            // The city role is applied even when the category change above was refused.
            if (msg.cityRoleOrd >= 0 && msg.cityRoleOrd < roles.length) {
                squad.setCityRole(roles[msg.cityRoleOrd]);
            }
            // The data is marked dirty and resynced whenever the squad exists and is not on a
            // campaign, even if nothing changed.
            PlayerSquadData.get(player.f_8924_).m_77762_();
            SquadSyncHelper.syncToPlayer(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
