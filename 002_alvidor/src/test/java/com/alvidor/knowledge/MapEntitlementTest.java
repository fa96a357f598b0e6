package com.alvidor.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.alvidor.TestHost;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.MapViewPacket;
import com.alvidor.territory.TerritoryData;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A joined player is sent, as the host ticks, a map view holding their own beacon (as
 *  theirs) and only the places Discovery taught them by walking near; an unchanged list is not
 *  resent, and walking up to a place sends the grown list. */
class MapEntitlementTest {

    @Test
    void joinedPlayerIsSentOwnAndDiscoveredPlaces() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer p = h.join("Ann");
        TerritoryData.get(level).activate(p.m_20148_(), new BlockPos(1000, 64, 1000));
        TerritoryData.get(level).activate(UUID.randomUUID(), new BlockPos(100, 64, -50));
        TerritoryData.get(level).activate(UUID.randomUUID(), new BlockPos(-900, 64, 40));

        List<MapViewPacket.Place> seen = placesSent(h, p, 80);
        assertEquals(2, seen.size());
        assertTrue(seen.stream().filter(pl -> pl.x() == 1000).findFirst().orElseThrow().own());
        assertTrue(seen.stream().anyMatch(pl -> pl.x() == 100 && !pl.own()));
        assertNull(placesSent(h, p, 40));

        p.m_6034_(-850, 64, 40);
        assertEquals(3, placesSent(h, p, 80).size());
    }

    /** Ticks the host, then returns the last places list the player was sent in those ticks (null for none). */
    private static List<MapViewPacket.Place> placesSent(Main h, ServerPlayer p, int ticks) {
        int before = KenshiPackets.CHANNEL.sentTo(p).size();
        for (int i = 0; i < ticks; i++) h.tick();
        List<Object> sent = KenshiPackets.CHANNEL.sentTo(p);
        List<MapViewPacket.Place> last = null;
        for (Object m : sent.subList(before, sent.size()))
            if (m instanceof MapViewPacket v && v.places != null) last = v.places;
        return last;
    }
}
