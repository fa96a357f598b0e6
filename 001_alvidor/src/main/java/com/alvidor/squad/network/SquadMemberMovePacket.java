/*
 * Handles a client request to move one squad member into another squad or to a new slot in its own
 * squad, or to dismiss it. The packet carries the member and source squad ids and a dismiss flag,
 * plus the destination squad id and insert index for moves; encode and decode must keep that field
 * order. On the server thread the handler first checks the request: squads are looked up under the
 * sender's id, and it also checks raid locks, folding, capacity and territory. It then edits the
 * squad member lists and the loaded entity, and resends the whole squad list to the sender.
 */
package com.alvidor.squad.network;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.siege.RaidMarchSim;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.Territories;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Move a member between squads, or dismiss it from its squad.
 * Validation and side effects are fully server-side.
 */
public final class SquadMemberMovePacket {
    public final UUID memberEntityUUID;
    public final UUID srcSquadId;
    public final boolean dismiss;
    public final UUID dstSquadId;
    /**
     * Requested slot in the destination list; it travels as one unsigned byte, so it arrives in
     * 0..255, and the handler clamps it again to the list size.
     */
    public final int insertIdx;

    /** Move member to another squad at an insert position. */
    public SquadMemberMovePacket(UUID member, UUID src, UUID dst, int insertIdx) {
        this.memberEntityUUID = member;
        this.srcSquadId = src;
        this.dismiss = false;
        this.dstSquadId = dst;
        this.insertIdx = insertIdx;
    }

    /** Dismiss member: remove it from its squad and clear its owner. */
    public SquadMemberMovePacket(UUID member, UUID src) {
        this.memberEntityUUID = member;
        this.srcSquadId = src;
        this.dismiss = true;
        this.dstSquadId = null;
        this.insertIdx = 0;
    }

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
        UUID member = buf.m_130259_();
        UUID src = buf.m_130259_();
        boolean dismiss = buf.readBoolean();
        // A dismiss packet ends after the flag, matching encode, so no destination fields are
        // read.
        if (dismiss) return new SquadMemberMovePacket(member, src);
        UUID dst = buf.m_130259_();
        int insert = buf.readByte() & 0xFF;
        return new SquadMemberMovePacket(member, src, dst, insert);
    }

    public static void handle(SquadMemberMovePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        if (p == null) { ctx.get().setPacketHandled(true); return; }
        ctx.get().enqueueWork(() -> {
            PlayerSquadData psd = PlayerSquadData.get(p.f_8924_);
            ServerLevel level = p.m_284548_();
            Squad src = psd.findSquad(p.m_20148_(), msg.srcSquadId);
            if (src == null) return;
            // A squad taking part in the player's active raid is locked, so any move out of it or
            // into it is ignored.
            UUID raiding = RaidMarchSim.activeRaidSquadId(level, p.m_20148_());
            if (msg.srcSquadId.equals(raiding)
                    || (msg.dstSquadId != null && msg.dstSquadId.equals(raiding))) return;
            if (!src.getMembers().contains(msg.memberEntityUUID)) return;
            Squad dst = null;
            if (!msg.dismiss) {
                dst = psd.findSquad(p.m_20148_(), msg.dstSquadId);
                if (dst == null || dst.isFolded()) return;
                // Moves between different squads are capped at 10 members. A reorder inside the
                // same squad is exempt, because the member is removed before it is reinserted and
                // the count stays the same.
                if (!msg.dstSquadId.equals(msg.srcSquadId) && dst.getMembers().size() >= 10) return;
            }
            // Moving a member that touches the city squad requires being inside own territory.
            boolean touchesCity = src.getCategory() == Squad.Category.CITY
                    || (dst != null && dst.getCategory() == Squad.Category.CITY);
            if (touchesCity && !Territories.playerInOwnTerritory(level, p)) {
                p.m_5661_(Component.m_237115_("alvidor.msg.squad.move_only_city")
                    .m_130940_(ChatFormatting.YELLOW), true);
                return;
            }
            // Detach from source.
            src.getMembers().remove(msg.memberEntityUUID);
            psd.m_77762_();
            // The entity is looked up only in the sender's current level; if it isn't found there,
            // only the squad lists change.
            Entity e = level.m_8791_(msg.memberEntityUUID);
            if (msg.dismiss) {
                // Detach: drop owner + squadId. Not added to any squad.
                if (e instanceof KenshiMobBase mob) {
                    mob.setSquadId(null);
                    mob.setOwnerUUID(null);
                }
            } else {
                // Keep the later of the two squads' last combat ticks.
                dst.setLastCombatTick(Math.max(dst.getLastCombatTick(), src.getLastCombatTick()));
                int idx = Math.max(0, Math.min(msg.insertIdx, dst.getMembers().size()));
                dst.getMembers().add(idx, msg.memberEntityUUID);
                if (e instanceof KenshiMobBase mob) mob.setSquadId(msg.dstSquadId);
                psd.m_77762_();
            }
            // Every early return above exits without a sync, so the client only gets a fresh list
            // after a move or dismissal was applied.
            SquadSyncHelper.syncToPlayer(p);
        });
        ctx.get().setPacketHandled(true);
    }
}
