package com.alvidor.network;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.RecruitHiveEntity;
import com.alvidor.entity.RecruitHumanEntity;
import com.alvidor.entity.RecruitShekFemaleEntity;
import com.alvidor.entity.RecruitShekMaleEntity;
import com.alvidor.entity.RecruitSmkEntity;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.recruit.Recruits;
import com.alvidor.entity.npc.recruit.UniqueRecruitData;
import com.alvidor.entity.siege.SiegeRole;
import com.alvidor.factions.FactionId;
import com.alvidor.item.EconomyHelper;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.network.SquadSyncHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: hire a recruit.
 *  Deducts the price in Kats, adds the recruit to a Nameless sortie
 *  squad with room (creating one if needed), unmarks the recruit
 *  entity, and syncs squad state. */
public final class RecruitConfirmPacket {

    public final int entityId;

    public RecruitConfirmPacket(int entityId) { this.entityId = entityId; }

    public static void encode(RecruitConfirmPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.entityId);
    }

    public static RecruitConfirmPacket decode(FriendlyByteBuf buf) {
        return new RecruitConfirmPacket(buf.readInt());
    }

    public static void handle(RecruitConfirmPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // The id is client-supplied. Hire eligibility and the 8-block range are checked before
            // any Kats are taken.
            Entity e = player.m_284548_().m_6815_(pkt.entityId);
            if (!(e instanceof KenshiMobBase recruit)) return;
            if (!Recruits.canHire(recruit)) return;
            if (player.m_20270_(recruit) > 8f) return;

            int price = Recruits.priceFor(recruit);
            // Nothing has changed yet when payment fails, so the early return leaves the recruit
            // unhired.
            if (!EconomyHelper.tryRemoveKats(player, price)) {
                recruit.say(Component.m_237115_("alvidor.speech.recruit.no_cats"));
                return;
            }

            // Place recruit in the player's "Nameless" sortie squad —
            // capped at MAX_SQUAD_MEMBERS per group. When every
            // Nameless group is full, create the next one.
            PlayerSquadData psd = PlayerSquadData.get(player.f_8924_);
            List<Squad> squads = psd.getSquads(player.m_20148_());
            Squad target = null;
            // The first Nameless sortie squad that is unfolded and under the cap is used. Folded
            // or full ones are skipped.
            for (Squad s : squads) {
                if (s.getName().startsWith("Nameless_")
                    && s.getCategory() == Squad.Category.SORTIE
                    && !s.isFolded()
                    && s.getMembers().size() < MAX_SQUAD_MEMBERS) {
                    target = s;
                    break;
                }
            }
            if (target == null) {
                // Pick a nameless name that isn't already taken.
                Set<String> names = new HashSet<>();
                // Names from every squad are collected, so any squad already called Nameless_N
                // blocks that index. For example, with Nameless_0 and Nameless_1 taken, the new
                // squad is Nameless_2.
                for (Squad s : squads) names.add(s.getName());
                int idx = 0;
                while (names.contains("Nameless_" + idx)) idx++;
                target = new Squad(UUID.randomUUID(), "Nameless_" + idx);
                psd.addSquad(player.m_20148_(), target);
            }
            // Membership, owner and squad id are all set together, so the squad and the entity
            // point at each other.
            target.getMembers().add(recruit.m_20148_());
            recruit.setOwnerUUID(player.m_20148_());
            recruit.setSquadId(target.getId());
            recruit.m_6710_(null);
            // Flip faction to PLAYER now that the recruit is on the
            // player's payroll.
            recruit.setFactionId(FactionId.PLAYER);
            // Strip the recruit marker visuals.
            Recruits.unmarkRecruitVisually(recruit);
            // Mark a unique recruit as hired.
            if (!recruit.getUniqueRecruitId().isEmpty()) {
                UniqueRecruitData
                    .get(player.m_284548_())
                    .markHired(recruit.getUniqueRecruitId());
            }
            // Free the guard slot the recruit vacated (if any).
            {
                String oldHome = recruit.brain().guardHome();
                int oldSlot = recruit.brain().guardSlot();
                // A null or empty guard home means no slot is held, and the step is skipped.
                if (oldHome != null && !oldHome.isEmpty()) {
                    PatrolSim
                        .get(player.m_284548_()).markSlotDead(
                            oldHome, oldSlot,
                            player.m_284548_().m_46467_() + 12000L);
                }
            }
            // Leave the old life loop and clear any siege role.
            recruit.enterPlayerService();
            recruit.siege().role(SiegeRole.NONE);
            recruit.siege().holdPos(null);
            recruit.siege().moveToId(-1);
            // Called after every squad change above and before the sync below, so the client gets
            // the final state.
            psd.m_77762_();

            SquadSyncHelper.syncToPlayer(player);

            // Play a race-keyed signing quip.
            recruit.say(recruitPhrase(recruit, player.m_6302_()));
        });
        ctx.get().setPacketHandled(true);
    }

    /** Max members per nameless recruit squad before spilling to a
     *  new one. */
    private static final int MAX_SQUAD_MEMBERS = 10;

    private static Component recruitPhrase(
            KenshiMobBase recruit, String playerName) {
        // Any recruit type not listed falls back to the "sk" pool.
        String pool;
        if (recruit instanceof RecruitHiveEntity) pool = "hive";
        else if (recruit instanceof RecruitSmkEntity) pool = "smk";
        else if (recruit instanceof RecruitHumanEntity) pool = "human";
        else if (recruit instanceof RecruitShekMaleEntity
              || recruit instanceof RecruitShekFemaleEntity) pool = "shek";
        else pool = "sk";
        int idx = recruit.m_217043_().m_188503_(4);
        // The key is alvidor.speech.recruit.<pool>.<idx>, so each pool needs a translation for
        // every index that can be drawn.
        return Component
            .m_237115_("alvidor.speech.recruit." + pool + "." + idx);
    }
}
