package com.alvidor.network;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.squad.SquadEnlist;
import com.alvidor.squad.SquadLimits;
import com.alvidor.territory.TerritoryData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Lord accepts or denies the pending beacon application {@code applicationId}
 * (client&nbsp;&rarr;&nbsp;server).
 *
 * <p>The application is removed the moment the lord answers, either way. On
 * accept the folded mob is rebuilt just above the beacon and enlisted in the
 * lord's sortie squad.
 */
public final class BeaconApplicationRespondPacket {

    public final UUID applicationId;
    public final boolean accept;

    public BeaconApplicationRespondPacket(final UUID applicationId, final boolean accept) {
        this.applicationId = applicationId;
        this.accept = accept;
    }

    public static void encode(final BeaconApplicationRespondPacket pkt, final FriendlyByteBuf buf) {
        buf.m_130077_(pkt.applicationId);
        buf.writeBoolean(pkt.accept);
    }

    public static BeaconApplicationRespondPacket decode(final FriendlyByteBuf buf) {
        return new BeaconApplicationRespondPacket(buf.m_130259_(), buf.readBoolean());
    }

    /**
     * Runs later on the server thread. A null sender means no player sent it, so nothing is
     * removed or refreshed.
     */
    public static void handle(final BeaconApplicationRespondPacket pkt, final Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            final ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            final ServerLevel level = player.m_284548_();

            // Room check before committing to acceptance, so the application is
            // kept when the squad is full.
            if (pkt.accept && !SquadEnlist.hasRoom(player)) {
                FeedbackPacket.reply(player, Component.m_237110_("alvidor.msg.squad.sortie_full",
                        SquadLimits.SORTIE_MAX).m_130940_(ChatFormatting.RED), true);
                return;
            }

            // Keyed by the lord's own UUID, so only his own applications can be removed. From here
            // on the application is gone whatever follows.
            final TerritoryData.Application application =
                    TerritoryData.get(level).removeApplication(player.m_20148_(), pkt.applicationId);
            if (application == null) return;     // already answered, or not this lord's

            // The try/finally makes every exit below send the refreshed screen: deny, no beacon,
            // failed rebuild or failed spawn.
            try {
                if (!pkt.accept) return;

                final BlockPos beacon = TerritoryData.get(level).beaconOf(player.m_20148_());
                // Without a beacon the accepted application is dropped silently, with no recruit
                // and no message.
                if (beacon == null) return;

                // Rebuild the folded mob one block above the beacon.
                final Entity rebuilt = EntityType.m_20645_(application.foldedMob, level,
                        m -> {
                            // Adding 0.5 centres the mob on the block. A beacon at (10, 64, -3)
                            // puts him at (10.5, 65, -2.5).
                            m.m_6034_(beacon.m_123341_() + 0.5, beacon.m_123342_() + 1, beacon.m_123343_() + 0.5);
                            return m;
                        });
                if (!(rebuilt instanceof KenshiMobBase recruit)) {
                    FeedbackPacket.reply(player, Component.m_237110_("alvidor.msg.beacon.application_lost", application.name)
                            .m_130940_(ChatFormatting.RED), true);
                    return;
                }

                // Free him, wake his AI and keep him from despawning.
                recruit.setImprisoned(false);
                recruit.captive.since = -1L;
                recruit.m_21557_(false);
                recruit.m_21530_();
                // Avoid a UUID clash with an entity already in the level.
                if (level.m_8791_(recruit.m_20148_()) != null) recruit.m_20084_(java.util.UUID.randomUUID());

                // If the spawn is refused, the application is already removed and the mob is lost.
                // The lord is told by name.
                if (!level.m_7967_(recruit)) {
                    FeedbackPacket.reply(player, Component.m_237110_("alvidor.msg.beacon.application_lost", application.name)
                            .m_130940_(ChatFormatting.RED), true);
                    return;
                }
                // Enlisted only once the entity is really in the level.
                SquadEnlist.enlistSortie(player, recruit);
                recruit.say(net.minecraft.network.chat.Component.m_237115_(
                        "alvidor.speech.beacon.application_accepted"));
            } finally {
                // Refresh either way: the application is gone.
                final BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(player);
                if (snapshot != null) {
                    snapshot.preferredTab = 0;
                    KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), snapshot);
                }
            }
        });
        // Marked handled at once; the queued work runs afterwards.
        ctx.get().setPacketHandled(true);
    }
}
