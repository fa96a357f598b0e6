package com.alvidor.squad.network;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.FeedbackPacket;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadEnlist;
import com.alvidor.squad.SquadLimits;
import com.alvidor.territory.Territories;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server: move a squad member into another squad (at a given position)
 * or dismiss them from the player's service.
 */
public final class SquadMemberMovePacket {

    /** UUID of the member's entity. */
    public final UUID memberEntityUUID;

    /** Squad the member is taken from. */
    public final UUID srcSquadId;

    /** true = dismiss the member; false = move to {@link #dstSquadId}. */
    public final boolean dismiss;

    /** Target squad when dismiss == false. */
    public final UUID dstSquadId;

    /** Insert position in the target squad's member list. */
    public final int insertIdx;

    public SquadMemberMovePacket(UUID member, UUID src, UUID dst, int insertIdx) {
        this.memberEntityUUID = member;
        this.srcSquadId = src;
        this.dismiss = false;
        this.dstSquadId = dst;
        this.insertIdx = insertIdx;
    }

    public SquadMemberMovePacket(UUID member, UUID src) {
        this.memberEntityUUID = member;
        this.srcSquadId = src;
        this.dismiss = true;
        this.dstSquadId = null;
        this.insertIdx = 0;
    }

    /**
     * dstSquadId and insertIdx are written only when not dismissing. decode reads the dismiss flag
     * first and must keep this same order.
     */
    public static void encode(SquadMemberMovePacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.memberEntityUUID);
        buf.m_130077_(msg.srcSquadId);
        buf.writeBoolean(msg.dismiss);
        if (!msg.dismiss) {
            buf.m_130077_(msg.dstSquadId);
            buf.writeByte(msg.insertIdx);
        }
    }

    public static SquadMemberMovePacket decode(FriendlyByteBuf buf) {
        var member = buf.m_130259_();
        var src = buf.m_130259_();
        boolean dismiss = buf.readBoolean();
        if (dismiss) {
            return new SquadMemberMovePacket(member, src);
        }
        var dst = buf.m_130259_();
        // The index is read unsigned as 0–255. Values past the end of the list are clamped before
        // the insert.
        int insert = buf.readByte() & 0xFF;
        return new SquadMemberMovePacket(member, src, dst, insert);
    }

    public static void handle(SquadMemberMovePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player == null) {
            ctx.get().setPacketHandled(true);
            return;
        }

        ctx.get().enqueueWork(() -> {
            PlayerSquadData psd = PlayerSquadData.get(player.f_8924_);
            ServerLevel level = player.m_284548_();
            Squad src = psd.findSquad(player.m_20148_(), msg.srcSquadId);
            if (src == null) {
                return;
            }
            // Squads on a campaign keep their members; the player's level data is
            // checked as well as the server-wide data.
            var psdc = PlayerSquadData.get(level);
            Squad srcSq = psdc.findSquad(player.m_20148_(), msg.srcSquadId);
            // A dismiss carries no target, so no target lookup happens.
            Squad dstSq = msg.dstSquadId == null ? null : psdc.findSquad(player.m_20148_(), msg.dstSquadId);
            if ((srcSq != null && srcSq.onCampaign()) || (dstSq != null && dstSq.onCampaign())) {
                FeedbackPacket.reply(player,
                        Component.m_237115_("alvidor.msg.squad.move_raid"), true);
                return;
            }
            Squad dstCheck = msg.dstSquadId == null ? null : psd.findSquad(player.m_20148_(), msg.dstSquadId);
            if (src.onCampaign() || (dstCheck != null && dstCheck.onCampaign())) {
                FeedbackPacket.reply(player,
                        Component.m_237115_("alvidor.msg.squad.move_raid"), true);
                return;
            }
            // Is the member still in the source squad? (guards against a stale request)
            if (!src.getMembers().contains(msg.memberEntityUUID)) {
                return;
            }
            // null when dismissing.
            Squad dst = msg.dismiss ? null : psd.findSquad(player.m_20148_(), msg.dstSquadId);
            // The target must exist and have room, unless the member is only
            // reordered within the same squad.
            if (!msg.dismiss && (dst == null || dst != src && dst.getMembers().size() >= 10)) {
                FeedbackPacket.reply(player,
                        Component.m_237115_("alvidor.msg.squad.move_full"), true);
                return;
            }
            // Moves that touch a CITY squad are only allowed inside the player's own territory.
            boolean touchesCity = src.getCategory() == Squad.Category.CITY
                    || (dst != null && dst.getCategory() == Squad.Category.CITY);
            if (touchesCity && !Territories.playerInOwnTerritory(level, player)) {
                FeedbackPacket.reply(player,
                        Component.m_237115_("alvidor.msg.squad.move_only_city")
                                .m_130940_(ChatFormatting.YELLOW), true);
                return;
            }
            // Moving into another category needs room in that category.
            if (dst != null && dst.getCategory() != src.getCategory()
                    && !SquadLimits.room(psd.getSquads(player.m_20148_()), dst.getCategory(), 1)) {
                FeedbackPacket.reply(player, SquadLimits.fullMessage(dst.getCategory()), true);
                return;
            }
            // The member is removed before the insert below, so a reorder within one squad never
            // lists the member twice.
            src.getMembers().remove(msg.memberEntityUUID);
            psd.m_77762_();
            // The lookup runs after the removal and may return null when the body is not loaded.
            KenshiMobBase e = SquadEnlist.loadedBody(player.f_8924_, msg.memberEntityUUID);
            if (msg.dismiss) {
                // A loaded member leaves the player's service right away;
                // an unloaded one is marked as dismissed.
                if (e != null) {
                    e.leavePlayerService();
                } else {
                    psd.markDismissed(msg.memberEntityUUID);
                }
            } else {
                // The target squad keeps the more recent combat tick of the two.
                dst.setLastCombatTick(Math.max(dst.getLastCombatTick(), src.getLastCombatTick()));
                // The index is clamped to 0..size after the removal. With 3 members left, an
                // insertIdx of 255 becomes 3 and the member is appended.
                int idx = Math.max(0, Math.min(msg.insertIdx, dst.getMembers().size()));
                dst.getMembers().add(idx, msg.memberEntityUUID);
                if (e != null) {
                    // Only a loaded body gets its new squad id here; this packet does not update
                    // an unloaded one.
                    e.setSquadId(msg.dstSquadId);
                }
                psd.m_77762_();
            }
            SquadSyncHelper.syncToPlayer(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
