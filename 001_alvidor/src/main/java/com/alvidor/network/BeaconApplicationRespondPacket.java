/*
 * Sends an application id and an accept flag from client to server. The handler first removes the
 * application from TerritoryData under the sender's id, and stops there if that returns null. On
 * accept it rebuilds the stored folded mob at the player's beacon, clears its captive state, adds
 * it to the level and enlists it through SquadEnlist. Once the application is removed, the finally
 * block resends the beacon screen on tab 0, whether the request was a rejection, the beacon was
 * missing or the mob failed to load.
 */
package com.alvidor.network;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.squad.SquadEnlist;
import com.alvidor.territory.TerritoryData;

import java.util.UUID;
import java.util.function.Supplier;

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
 * Server-bound: the beacon owner accepted or rejected a folded NPC's
 * application. Always removes the application. On accept, the folded mob is
 * unfolded into the world at the beacon and enlisted.
 */
public final class BeaconApplicationRespondPacket {

    public final UUID applicationId;
    public final boolean accept;

    public BeaconApplicationRespondPacket(UUID applicationId, boolean accept) {
        this.applicationId = applicationId;
        this.accept = accept;
    }

    public static void encode(BeaconApplicationRespondPacket pkt, FriendlyByteBuf buf) {
        buf.m_130077_(pkt.applicationId);
        buf.writeBoolean(pkt.accept);
    }

    public static BeaconApplicationRespondPacket decode(FriendlyByteBuf buf) {
        return new BeaconApplicationRespondPacket(buf.m_130259_(), buf.readBoolean());
    }

    public static void handle(BeaconApplicationRespondPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p == null) return;
            ServerLevel level = p.m_284548_();
            TerritoryData.Application app =
                TerritoryData.get(level).removeApplication(p.m_20148_(), pkt.applicationId);
            // This return comes before the try, so a null application gets no screen refresh.
            if (app == null) return;
            try {
                // For a rejection, removing the application above is the whole effect; the finally
                // block still refreshes the screen.
                if (!pkt.accept) return;

                BlockPos beacon = TerritoryData.get(level).beaconOf(p.m_20148_());
                if (beacon == null) return;

                // The callback adds 0.5 to the first and third values read from the beacon
                // position before passing them to m_6034_, so 10 and -3 become 10.5 and -2.5.
                Entity loaded =
                    EntityType.m_20645_(
                        app.foldedMob, level,
                        e -> {
                            e.m_6034_(beacon.m_123341_() + 0.5, beacon.m_123342_(), beacon.m_123343_() + 0.5);
                            return e;
                        });
                // A null result or any entity that is not a KenshiMobBase is never added to the
                // level, and the application is already gone.
                if (!(loaded instanceof KenshiMobBase recruit)) return;

                // The prisoner flag is cleared and captiveSince is reset to -1L before the mob is
                // added, so it enters the level with these values.
                recruit.setImprisoned(false);
                recruit.captiveSince = -1L;
                recruit.m_21557_(false);
                recruit.m_21530_();
                level.m_7967_(recruit);

                // Enlisting happens only after m_7967_ has added the recruit to the level.
                SquadEnlist.enlistSortie(p, recruit);
                recruit.say(Component.m_237115_("alvidor.speech.beacon.application_accepted"));
            } finally {
                BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(p);
                if (snapshot != null) {
                    snapshot.preferredTab = 0;
                    KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), snapshot);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
