package com.alvidor.client.gui;

import com.alvidor.AlviDor;
import com.alvidor.network.DiplomacyDataPacket;

import java.util.ArrayList;
import java.util.List;

/** Client mirror of the server's diplomacy data, overwritten by each sync packet. */
public final class DiplomacyState {
    private DiplomacyState() {}

    public static final List<DiplomacyDataPacket.SettlementDTO> settlements = new ArrayList<>();
    public static final List<DiplomacyDataPacket.FactionDTO> factions = new ArrayList<>();
    public static final List<DiplomacyDataPacket.InviteDTO> invites = new ArrayList<>();
    /** Server game time of the last sync. */
    public static long serverGameTime = 0L;

    public static void receiveSync(DiplomacyDataPacket pkt) {
        // Each list is cleared and refilled in place, so entries missing from the packet vanish
        // and existing references to these lists see the new contents.
        settlements.clear();
        settlements.addAll(pkt.settlements);
        factions.clear();
        factions.addAll(pkt.factions);
        invites.clear();
        invites.addAll(pkt.invites);
        serverGameTime = pkt.serverGameTime;
        // Log how many towns and villages the client received.
        int towns = 0, villages = 0;
        // Any settlement not flagged as a town is counted as a village.
        for (DiplomacyDataPacket.SettlementDTO s : settlements) { if (s.town) towns++; else villages++; }
        AlviDor.LOGGER.info(
                "[Diplomacy] client received: settlements={} (towns={} villages={}) factions={}",
                settlements.size(), towns, villages, factions.size());
    }
}
