/*
 * A beacon owner asks the server to lift their settlement's wanted status from one player. The
 * server pardons through CrimeData, resyncs the pardoned player if they are online, and sends the
 * owner a fresh BeaconScreenOpenPacket snapshot.
 */
package com.alvidor.network;

import com.alvidor.crime.CrimeData;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.crime.LawAuthority;
import com.alvidor.territory.TerritoryData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** C→S: владелец маяка снимает розыск своего поселения с конкретного
 *  преступника, затем получает обновлённый снимок экрана маяка. */
public final class PardonPacket {

    public final UUID target;

    public PardonPacket(UUID target) {this.target = target;}

    /**
     * The target is written with m_130077_ and read back with m_130259_.
     */
    public static void encode(PardonPacket pkt, FriendlyByteBuf buf) {
        buf.m_130077_(pkt.target);
    }

    public static PardonPacket decode(FriendlyByteBuf buf) {
        return new PardonPacket(buf.m_130259_());
    }

    /**
     * Runs on the server thread. All permission comes from the sender's own beacon, so the client
     * only names the target.
     */
    public static void handle(PardonPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            ServerLevel level = sender.m_284548_();

            // A sender with no beacon gets nothing back, not even a refreshed snapshot.
            BlockPos beaconPos = TerritoryData.get(level).beaconOf(sender.m_20148_());
            if (beaconPos == null) return;
            LawAuthority law = LawAuthority.atSettlement(level, sender.m_20148_());

            CrimeData crime = CrimeData.get(level);
            // The target's wanted state is resynced only when pardon returns true, and only if the
            // target is online.
            if (crime.pardon(pkt.target, law)) {
                ServerPlayer targetPlayer = level.m_7654_().m_6846_().m_11259_(pkt.target);
                if (targetPlayer != null) {
                    CrimeHandler.syncWanted(level, targetPlayer);
                }
            }

            // The snapshot is rebuilt and sent whether or not the pardon succeeded, with
            // preferredTab set to 1. If build returns null, nothing is sent.
            BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(sender);
            if (snapshot != null) {
                snapshot.preferredTab = 1;
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender), snapshot);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
