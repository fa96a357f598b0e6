/*
 * Checks the pure caps and hire price in SquadLimits, then sends a delete packet for a folded
 * squad through the packet channel and expects the squad to remain.
 */
package com.alvidor.squad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.network.KenshiPackets;
import com.alvidor.squad.network.SquadDeletePacket;

import java.util.List;
import java.util.UUID;

import host.Main;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;

/** Squads: the caps on squads, the rising price of each further hire, and a folded squad kept from deletion. */
class SquadLimitsTest {

    @Test
    void capsAndHirePrice() {
        // A single squad leaves space under the caps tested here, so squadRoom and room for a
        // sortie both report space.
        List<Squad> squads = List.of(new Squad(UUID.randomUUID(), "A"));
        assertTrue(SquadLimits.squadRoom(squads));
        assertTrue(SquadLimits.room(squads, Squad.Category.SORTIE, SquadLimits.SORTIE_MAX));
        assertEquals(SquadLimits.CITY_MAX, SquadLimits.max(Squad.Category.CITY));
        // Sample prices: hirePrice(100, 10) is 205 and hirePrice(0, 0) is 1, so zero inputs still
        // give a positive price.
        assertEquals(205, SquadLimits.hirePrice(100, 10));
        assertEquals(1, SquadLimits.hirePrice(0, 0));
    }

    @Test
    void aFoldedSquadIsNotDeleted() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer p = h.join("Ann");
        PlayerSquadData psd = PlayerSquadData.get(h.server());
        Squad sq = new Squad(UUID.randomUUID(), "Folded");
        sq.getFoldedData().add(new CompoundTag());
        sq.setFolded(true);
        psd.addSquad(p.m_20148_(), sq);

        // Encoding then decoding runs the packet through its wire form, so the handler sees what a
        // client would send.
        Object back = KenshiPackets.CHANNEL.decode(KenshiPackets.CHANNEL.encode(new SquadDeletePacket(sq.getId())));
        // The handler reports the packet handled, yet the folded squad must still be found
        // afterwards.
        assertTrue(KenshiPackets.CHANNEL.handle(back, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, p)));
        assertNotNull(psd.findSquad(p.m_20148_(), sq.getId()));
    }
}
