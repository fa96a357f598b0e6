/*
 * Builds a snapshot of all of a player's squads and sends it as a SquadSyncPacket to that player
 * only. Each squad becomes a SquadDTO holding its members, its order settings as enum ordinals,
 * its fold state, category and city role. Each member is looked up in the player's current level
 * to fill in a display name and weapon stack. The packet handlers in this package call it after
 * each change they accept.
 */
package com.alvidor.squad.network;

import com.alvidor.network.KenshiPackets;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side helper to push the current squad list from a player's PlayerSquadData
 * to the client GUI.
 */
public final class SquadSyncHelper {
    private SquadSyncHelper() {}

    public static void syncToPlayer(ServerPlayer player) {
        PlayerSquadData psd = PlayerSquadData.get(player.f_8924_);
        List<Squad> squads = psd.getSquads(player.m_20148_());
        ServerLevel level = player.m_284548_();
        List<SquadSyncPacket.SquadDTO> dtos = new ArrayList<>();
        for (Squad sq : squads) {
            List<SquadSyncPacket.MemberDTO> members = new ArrayList<>();
            for (UUID memberUUID : sq.getMembers()) {
                Entity e = level.m_8791_(memberUUID);
                // Members not found in the player's current level still appear, with "…" as name
                // and the starting ItemStack.f_41583_ value as weapon, so the member count matches
                // the squad.
                String name = e != null ? e.m_7755_().getString() : "…";
                ItemStack weapon = ItemStack.f_41583_;
                if (e instanceof LivingEntity le) {
                    ItemStack w = le.m_21205_();
                    if (!w.m_41619_()) weapon = w.m_41777_();
                }
                members.add(new SquadSyncPacket.MemberDTO(memberUUID, name, weapon));
            }
            dtos.add(new SquadSyncPacket.SquadDTO(
                sq.getId(), sq.getName(), members,
                sq.getOrder().getFormation().ordinal(),
                sq.getOrder().getDistance().ordinal(),
                sq.getOrder().getAttackMode().ordinal(),
                sq.getOrder().getMovementMode().ordinal(),
                sq.getOrder().getFormationWidth(),
                sq.isFolded(),
                sq.getCategory().ordinal(),
                sq.getCityRole().ordinal()));
        }
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
            new SquadSyncPacket(dtos, 0));
    }
}
