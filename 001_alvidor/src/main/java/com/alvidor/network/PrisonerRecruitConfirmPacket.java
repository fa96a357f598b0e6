package com.alvidor.network;

import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.recruit.Recruits;
import com.alvidor.factions.FactionId;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.territory.Territories;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: the player confirmed the recruitment prompt for an imprisoned captive.
 *
 * Only processed when the captive stands in the player's own territory.
 * The server re-validates the captive, adds it to the first available
 * "Nameless" squad (or creates one) and transfers it to FactionId.PLAYER.
 */
public final class PrisonerRecruitConfirmPacket {

    /**
     * A "Nameless" squad with this many members is skipped, and the captive goes to the next one
     * or a new one.
     */
    private static final int MAX_SQUAD_MEMBERS = 10;

    public final int entityId;

    public PrisonerRecruitConfirmPacket(int entityId) { this.entityId = entityId; }

    // --- Wire codec ----------------------------------------------------------

    public static void encode(PrisonerRecruitConfirmPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.entityId);
    }

    public static PrisonerRecruitConfirmPacket decode(FriendlyByteBuf buf) {
        return new PrisonerRecruitConfirmPacket(buf.readInt());
    }

    // --- Dispatch ------------------------------------------------------------

    public static void handle(PrisonerRecruitConfirmPacket pkt,
                               Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // The entity id comes from the client and is looked up in the player's own level.
            // Missing ids and other entity types are ignored.
            Entity e = player.m_284548_().m_6815_(pkt.entityId);
            if (!(e instanceof KenshiMobBase captive)) return;
            if (!captive.isImprisoned()) return;
            // A captive that already has an owner is never taken over.
            if (captive.getOwnerUUID().isPresent()) return;
            // The player must be within 8 of the captive. Distance is measured the same way as the
            // card request range check.
            if (player.m_20270_(captive) > 8f) return;

            // The captive must have reached captive stage 3.
            if (captive.captiveStage() < 3) return;
            // Leaders can't be recruited.
            if (Recruits.isLeader(captive)) {
                player.m_213846_(net.minecraft.network.chat.Component
                        .m_237115_("alvidor.msg.captive.leader_not_recruitable"));
                return;
            }

            // Territory check — prisoner must be in the player's claimed region.
            var owner = com.alvidor.territory.Territories.beaconOwnerAt(
                    player.m_284548_(),
                    captive.m_146903_(),
                    captive.m_146907_());
            // An unclaimed spot gives a null owner and is refused just like another player's
            // territory.
            if (owner == null || !owner.equals(player.m_20148_())) {
                player.m_213846_(net.minecraft.network.chat.Component
                        .m_237115_("alvidor.msg.captive.not_your_territory"));
                return;
            }

            PlayerSquadData psd = PlayerSquadData.get(player.f_8924_);
            List<Squad> squads  = psd.getSquads(player.m_20148_());

            // Find a non-full "Nameless" squad, or create one.
            Squad target = null;
            for (Squad s : squads) {
                // A squad is reused only if it has the Nameless_ prefix, is a SORTIE squad, is not
                // folded and is below the member cap.
                if (s.getName().startsWith("Nameless_")
                        && s.getCategory() == Squad.Category.SORTIE
                        && !s.isFolded()
                        && s.getMembers().size() < MAX_SQUAD_MEMBERS) {
                    target = s;
                    break;
                }
            }
            if (target == null) {
                // Find the next free index: Nameless_0, Nameless_1, …
                Set<String> names = new HashSet<>();
                for (Squad s : squads) names.add(s.getName());
                // This takes the lowest unused suffix. For example, with Nameless_0 and Nameless_2
                // present, the new squad is Nameless_1.
                int idx = 0;
                while (names.contains("Nameless_" + idx)) idx++;
                target = new Squad(UUID.randomUUID(), "Nameless_" + idx);
                // The new squad is registered before members are added, so it is stored even if
                // later steps change.
                psd.addSquad(player.m_20148_(), target);
            }

            // Attach the entity to the squad.
            target.getMembers().add(captive.m_20148_());
            // The owner, squad and faction are set before the squad-control goals are attached,
            // since those goals depend on the owner.
            captive.setOwnerUUID(player.m_20148_());
            captive.setSquadId(target.getId());
            captive.setFactionId(FactionId.PLAYER);
            captive.enterPlayerService();
            // The value -1 clears the captive timestamp.
            captive.captiveSince = -1L;   // no longer a captive

            // Now that it has an owner, attach the squad-control goals.
            captive.ensureSquadControlGoals();

            // Persist the new squad state.
            psd.m_77762_();

            // Open the cage, or free the captive directly if no cage is there.
            BlockPos cagePos = captive.m_20183_();
            // The cage is looked up at the captive's own block position, so a captive standing
            // elsewhere is freed without touching any cage.
            BlockEntity blockEntity = player.m_284548_().m_7702_(cagePos);
            if (blockEntity instanceof CageBlockEntity cbe) {
                cbe.release(player);
            } else {
                // Without a cage, imprisonment is cleared and the cage AI suspension lifted by
                // hand, which mirrors what releasing a cage does.
                captive.setImprisoned(false);
                captive.resumeAi(AiSuspension.Reason.CAGED);
            }

            // Send updated squad data to the client.
            SquadSyncHelper.syncToPlayer(player);

            captive.say(net.minecraft.network.chat.Component
                    .m_237115_("alvidor.speech.captive.recruited"));
        });
        ctx.get().setPacketHandled(true);
    }
}
