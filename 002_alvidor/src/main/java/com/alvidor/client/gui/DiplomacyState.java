package com.alvidor.client.gui;

import com.alvidor.AlviDor;
import com.alvidor.network.DiplomacyDataPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-side mirror of the server's settlement / faction / invite / player
 * faction state. On the client these lists are a cache only; each sync
 * packet replaces them.
 */
public final class DiplomacyState {
    private DiplomacyState() {}

    /**
     * These lists are final and filled in place, so any code holding a reference sees each sync.
     */
    public static final List<DiplomacyDataPacket.SettlementDTO> settlements = new ArrayList<>();
    public static final List<DiplomacyDataPacket.FactionDTO> factions = new ArrayList<>();
    public static final List<DiplomacyDataPacket.InviteDTO> invites = new ArrayList<>();
    public static final List<DiplomacyDataPacket.PlayerFactionDTO> players = new ArrayList<>();
    /**
     * Before the first sync these read false and 0.
     */
    public static boolean mayDiplomacy;
    public static long serverGameTime = 0L;

    /** replaces all cached state with a freshly-received sync packet. */
    public static void receiveSync(DiplomacyDataPacket pkt) {
        // Every list is fully replaced, so an empty list in the packet empties the cache.
        settlements.clear();
        settlements.addAll(pkt.settlements);
        factions.clear();
        factions.addAll(pkt.factions);
        invites.clear();
        invites.addAll(pkt.invites);
        players.clear();
        players.addAll(pkt.players);
        mayDiplomacy = pkt.mayDiplomacy;
        serverGameTime = pkt.serverGameTime;
        int towns = 0, villages = 0;
        // Any settlement not flagged town counts as a village. The counts are used only for the
        // log line.
        for (var s : settlements) { if (s.town) towns++; else villages++; }
        AlviDor.LOGGER.info(
                "[Diplomacy] client received: settlements={} (towns={} villages={}) factions={}",
                settlements.size(), towns, villages, factions.size());
    }
}
