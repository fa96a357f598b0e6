/*
 * Applies a beacon owner's edited territory settings on the server and sends back a fresh screen
 * snapshot. Senders without a beacon are ignored. Otherwise each field is copied onto the stored
 * settings object, the settings are marked dirty, and BeaconScreenOpenPacket.build produces the
 * echo.
 */
package com.alvidor.network;

import com.alvidor.territory.TerritoryData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client -> Server: persists the Territory editor's settings screens.
 */
public final class BeaconSettingsSavePacket {

    public final String name;
    public final boolean allowOutsiders;
    /**
     * Carries the name of a TerritoryData.PunishPolicy constant as text; the handler converts it
     * with valueOf.
     */
    public final String punishPolicy;
    public final boolean healPrisoners, feedPrisoners, repairEnabled;

    public BeaconSettingsSavePacket(String name, boolean allowOutsiders, String punishPolicy,
                                    boolean healPrisoners, boolean feedPrisoners,
                                    boolean repairEnabled) {
        this.name = name;
        this.allowOutsiders = allowOutsiders;
        this.punishPolicy = punishPolicy;
        this.healPrisoners = healPrisoners;
        this.feedPrisoners = feedPrisoners;
        this.repairEnabled = repairEnabled;
    }

    public static void encode(BeaconSettingsSavePacket pkt, FriendlyByteBuf buf) {
        // Field order and the length limits of 32 and 16 must match decode exactly.
        buf.m_130072_(pkt.name, 32);
        buf.writeBoolean(pkt.allowOutsiders);
        buf.m_130072_(pkt.punishPolicy, 16);
        buf.writeBoolean(pkt.healPrisoners);
        buf.writeBoolean(pkt.feedPrisoners);
        buf.writeBoolean(pkt.repairEnabled);
    }

    public static BeaconSettingsSavePacket decode(FriendlyByteBuf buf) {
        return new BeaconSettingsSavePacket(buf.m_130136_(32), buf.readBoolean(),
                buf.m_130136_(16), buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(BeaconSettingsSavePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            if (TerritoryData.get(sp.m_284548_()).beaconOf(sp.m_20148_()) == null) return;
            // The settings object is changed in place, so setDirtySettings below is what marks the
            // change for saving.
            TerritoryData.Settings s = TerritoryData.get(sp.m_284548_()).settingsOf(sp.m_20148_());
            // Surrounding whitespace is stripped, so " Home " is stored as "Home".
            s.name = pkt.name.trim();
            s.allowOutsiders = pkt.allowOutsiders;
            try {
                // valueOf is case-sensitive and needs an exact constant name.
                s.punishPolicy = TerritoryData.PunishPolicy.valueOf(pkt.punishPolicy);
            } catch (IllegalArgumentException ignored) {
                // unknown value -> keep current
            }
            s.healPrisoners = pkt.healPrisoners;
            s.feedPrisoners = pkt.feedPrisoners;
            s.repairEnabled = pkt.repairEnabled;
            TerritoryData.get(sp.m_284548_()).setDirtySettings();
            // Echo a fresh snapshot so the screen re-anchors to server truth.
            BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(sp);
            // When build returns null no snapshot is sent, but the settings are still applied.
            if (snapshot != null) {
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), snapshot);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
