package com.alvidor.squad.network;

import com.alvidor.network.KenshiPackets;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;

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
 * Serialises the server-side {@link Squad} list into a {@link SquadSyncPacket}
 * and sends it to a player.
 *
 * <h3>Weapon capture</h3>
 * For each squad member we look the living entity up server-side and copy
 * whatever is in its main-hand slot. The {@link ItemStack} is written whole
 * with the buffer's item codec, so its tags travel with it. Members that are
 * not loaded are sent with an empty stack.
 */
public final class SquadSyncHelper {

    /**
     * Static helpers only; never instantiated.
     */
    private SquadSyncHelper() {}

    /** 0 = none, 1 = any other campaign, 2 = caravan. */
    private static int campaignKind(ServerLevel level, Squad s) {
        if (!s.onCampaign()) return 0;
        Campaign c = CampaignData.get(level.m_7654_().m_129783_()).byId(s.campaign());
        // A squad marked on campaign whose campaign id no longer resolves still reports 1, not 0.
        return c != null && c.kind == Campaign.Kind.CARAVAN ? 2 : 1;
    }

    /** Builds and sends a sync packet for {@code player}'s current squads. */
    public static void syncToPlayer(ServerPlayer player) {
        PlayerSquadData psd = PlayerSquadData.get(player.f_8924_);
        List<Squad> squads = psd.getSquads(player.m_20148_());
        ServerLevel level = player.m_284548_();

        List<SquadSyncPacket.SquadDTO> dtos = new ArrayList<>();
        for (Squad s : squads) {
            List<SquadSyncPacket.MemberDTO> members = new ArrayList<>();
            for (UUID memberUUID : s.getMembers()) {
                Entity e = level.m_8791_(memberUUID);
                // Only members loaded in the player's current level resolve; others get the
                // placeholder name and an empty weapon.
                String name = e != null ? e.m_7755_().getString() : "…";
                ItemStack weapon = ItemStack.f_41583_;
                if (e instanceof LivingEntity le) {
                    ItemStack mh = le.m_21205_();
                    // Copied so later changes to the member's hand do not alter the stack held by
                    // the outgoing packet.
                    if (!mh.m_41619_()) weapon = mh.m_41777_();
                }
                members.add(new SquadSyncPacket.MemberDTO(memberUUID, name, weapon));
            }
            // Enums travel as ordinals, so their constant order must match on both sides.
            dtos.add(new SquadSyncPacket.SquadDTO(
                    s.getId(), s.getName(), members,
                    s.getOrder().getFormation().ordinal(),
                    s.getOrder().getDistance().ordinal(),
                    s.attackMode().ordinal(),
                    s.getOrder().getMovementMode().ordinal(),
                    s.getOrder().getFormationWidth(),
                    s.isFolded(),
                    s.getCategory().ordinal(),
                    s.getCityRole().ordinal(),
                    s.headcount(),
                    campaignKind(level, s)));
        }
        // The selected index is always sent as 0 from here.
        KenshiPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SquadSyncPacket(dtos, 0));
    }
}
