/*
 * Carries one squad id from client to server. On the server thread, the handler switches the
 * sender's matching CITY squad to the WORK role, calls m_77762_ on the squad data, and sends a
 * fresh beacon screen snapshot opened on tab 4.
 */
package com.alvidor.network;

import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Puts a CITY squad of the sender on work duty and reopens the beacon screen.
 * Squads of any other category are ignored.
 */
public final class BeaconAddWorkerPacket {

    /**
     * handle never uses this id alone: it looks the squad up together with the sender's m_20148_
     * value.
     */
    public final UUID squadId;

    public BeaconAddWorkerPacket(UUID squadId) {
        this.squadId = squadId;
    }

    public static void encode(BeaconAddWorkerPacket pkt, FriendlyByteBuf buf) {
        buf.m_130077_(pkt.squadId);
    }

    public static BeaconAddWorkerPacket decode(FriendlyByteBuf buf) {
        return new BeaconAddWorkerPacket(buf.m_130259_());
    }

    public static void handle(BeaconAddWorkerPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The squad lookup and edit run inside enqueueWork, so they happen on the server main
        // thread rather than the network thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;

            PlayerSquadData data = PlayerSquadData.get(sp.f_8924_);
            Squad squad = data.findSquad(sp.m_20148_(), pkt.squadId);
            // A missing squad or any category other than CITY ends the handler silently, with no
            // data change and no screen refresh.
            if (squad == null || squad.getCategory() != Squad.Category.CITY) return;

            squad.setCityRole(Squad.CityRole.WORK);
            data.m_77762_();

            BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(sp);
            if (snapshot != null) {
                snapshot.preferredTab = 4;
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), snapshot);
            }
        });
        // The packet is marked handled right away, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
