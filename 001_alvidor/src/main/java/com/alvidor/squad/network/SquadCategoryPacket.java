/*
 * Lets a client change one squad's category and city role by ordinal. The server ignores squads
 * that findSquad does not return for the sender, and the squad RaidMarchSim reports as actively
 * raiding. A category change also needs a target that differs from the current category and a
 * sender standing in own territory; otherwise a yellow warning is shown. The city role is applied
 * whenever its ordinal is valid, and the squad data is then marked and resynced.
 */
package com.alvidor.squad.network;

import com.alvidor.entity.siege.RaidMarchSim;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.Territories;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class SquadCategoryPacket {

    public final UUID squadId;
    public final int  categoryOrd;
    public final int  cityRoleOrd;

    public SquadCategoryPacket(UUID squadId, int categoryOrd, int cityRoleOrd) {
        this.squadId = squadId; this.categoryOrd = categoryOrd; this.cityRoleOrd = cityRoleOrd;
    }

    public static void encode(SquadCategoryPacket m, FriendlyByteBuf b) {
        b.m_130077_(m.squadId); b.writeByte(m.categoryOrd); b.writeByte(m.cityRoleOrd);
    }

    public static SquadCategoryPacket decode(FriendlyByteBuf b) {
        // Both ordinals are masked to 0..255, so only the upper bound checks below can reject
        // them.
        return new SquadCategoryPacket(b.m_130259_(), b.readByte() & 0xFF, b.readByte() & 0xFF);
    }

    public static void handle(SquadCategoryPacket m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        if (p == null) { ctx.get().setPacketHandled(true); return; }
        ctx.get().enqueueWork(() -> {
            Squad sq = PlayerSquadData.get(p.f_8924_).findSquad(p.m_20148_(), m.squadId);
            if (sq == null) return;
            // server-authoritative: an actively-raiding squad may not change category
            if (m.squadId.equals(RaidMarchSim
                    .activeRaidSquadId(p.m_284548_(), p.m_20148_()))) return;
            Squad.Category[] cats = Squad.Category.values();
            Squad.CityRole[] roles = Squad.CityRole.values();
            // For example, categoryOrd 255 skips the category step, but a valid cityRoleOrd in the
            // same packet is still applied.
            if (m.categoryOrd >= 0 && m.categoryOrd < cats.length) {
                Squad.Category target = cats[m.categoryOrd];
                if (target != sq.getCategory()) {
                    if (!Territories.playerInOwnTerritory(p.m_284548_(), p)) {
                        p.m_5661_(Component.m_237115_("alvidor.msg.squad.category_only_city")
                                .m_130940_(ChatFormatting.YELLOW), true);
                        // leave category as is
                    } else {
                        sq.setCategory(target);
                    }
                }
            }
            // The role change has no territory condition, unlike the category change above.
            if (m.cityRoleOrd >= 0 && m.cityRoleOrd < roles.length) sq.setCityRole(roles[m.cityRoleOrd]);
            // This runs even when the category change was refused, so the client's selection is
            // corrected back to the server value.
            PlayerSquadData.get(p.f_8924_).m_77762_();
            SquadSyncHelper.syncToPlayer(p);
        });
        ctx.get().setPacketHandled(true);
    }
}
