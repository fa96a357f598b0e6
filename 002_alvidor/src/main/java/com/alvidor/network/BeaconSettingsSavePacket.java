/*
 * Applies a lord's beacon settings sent from the client. The handler checks that the sender owns a
 * beacon, then writes the name, the two prisoner toggles and the gear value into that lord's
 * TerritoryData settings. It marks the settings dirty and sends a fresh BeaconScreenOpenPacket
 * back.
 */
package com.alvidor.network;

import com.alvidor.territory.TerritoryData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Lord writes beacon settings (client→server). Ownership checked server-side. */
public final class BeaconSettingsSavePacket {

    public final String name;
    public final boolean healPrisoners;
    public final boolean feedPrisoners;
    public final int gear;

    public BeaconSettingsSavePacket(final String name, final boolean healPrisoners,
            final boolean feedPrisoners, final int gear) {
        this.name = name;
        this.healPrisoners = healPrisoners;
        this.feedPrisoners = feedPrisoners;
        this.gear = gear;
    }

    /**
     * The write order here (name, two booleans, gear) must match the read order in decode, and
     * both sides use 32 for the name.
     */
    public static void encode(final BeaconSettingsSavePacket pkt, final FriendlyByteBuf buf) {
        buf.m_130072_(pkt.name, 32);
        buf.writeBoolean(pkt.healPrisoners);
        buf.writeBoolean(pkt.feedPrisoners);
        buf.m_130130_(pkt.gear);
    }

    public static BeaconSettingsSavePacket decode(final FriendlyByteBuf buf) {
        return new BeaconSettingsSavePacket(buf.m_130136_(32), buf.readBoolean(), buf.readBoolean(),
                buf.m_130242_());
    }

    public static void handle(final BeaconSettingsSavePacket pkt, final Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            final ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;

            // ownership check
            if (TerritoryData.get(sp.m_284548_()).beaconOf(sp.m_20148_()) == null) return;

            // Settings are reached only after the beacon check, so a sender without a beacon
            // changes nothing and gets no reply.
            final TerritoryData.Settings s = TerritoryData.get(sp.m_284548_()).settingsOf(sp.m_20148_());
            s.name = pkt.name.trim();
            s.healPrisoners = pkt.healPrisoners;
            s.feedPrisoners = pkt.feedPrisoners;
            // Gear is clamped to 0..2, so a sent 5 becomes 2 and -3 becomes 0.
            s.gear = Math.max(0, Math.min(2, pkt.gear));
            TerritoryData.get(sp.m_284548_()).setDirtySettings();

            // The reply is rebuilt from the stored data, so the client sees the trimmed name and
            // clamped gear rather than what it sent.
            final BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(sp);
            if (snapshot != null) {
                KenshiPackets.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> sp), snapshot);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
