package com.alvidor.client.gui;

import com.alvidor.network.ServerStatsPacket;

import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The most recent server-status snapshot the client has received, kept in static fields.
 * Fields are {@code volatile} so a read from another thread sees the latest write.
 * {@link #receivedAtMs} is 0 until the first snapshot arrives.
 */
@OnlyIn(Dist.CLIENT)
public final class ServerStatsState {

    public static volatile long receivedAtMs = 0L;
    public static volatile int online = 0;
    public static volatile long day = 0L;
    public static volatile List<ServerStatsPacket.Faction> factions = List.of();
    public static volatile List<ServerStatsPacket.Holding> holdings = List.of();
    public static volatile float mspt = 0f;
    public static volatile List<ServerStatsPacket.ThreatRow> threats = List.of();
    public static volatile List<ServerStatsPacket.PactRow> pacts = List.of();
    public static volatile List<ServerStatsPacket.Campaign> campaigns = List.of();

    private ServerStatsState() {
    }

    /**
     * Fields are written one at a time, so a reader on another thread may briefly see a mix of the
     * previous and the new snapshot.
     */
    public static void accept(final ServerStatsPacket p) {
        // Stamped with the client's own clock at arrival, not with any time carried in the packet.
        receivedAtMs = System.currentTimeMillis();
        online = p.online();
        day = p.day();
        factions = p.factions();
        holdings = p.holdings();
        mspt = p.mspt();
        threats = p.threats();
        pacts = p.pacts();
        campaigns = p.campaigns();
    }

    /** Drops the snapshot, resetting every field to its empty default. */
    public static void clear() {
        // Going back to 0 marks that no snapshot has been received, as before the first one
        // arrived.
        receivedAtMs = 0L;
        online = 0;
        day = 0L;
        factions = List.of();
        holdings = List.of();
        mspt = 0f;
        threats = List.of();
        pacts = List.of();
        campaigns = List.of();
    }

}
