package com.alvidor.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.alvidor.factions.PlayerFactionData;
import com.alvidor.network.MapViewPacket;
import com.alvidor.territory.TerritoryData;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** Job 83: the map view a player is sent holds their own beacon (as theirs) and only the places
 *  they have discovered; learning a place changes the signature so the list is resent, and the
 *  admin map shows everything. */
class MapEntitlementTest {

    @Test
    void playerSeesOwnAndDiscoveredPlacesOnly() throws Exception {
        Main h = new Main(new PrintStream(new ByteArrayOutputStream()), false);
        h.load();
        h.startServer(1);
        ServerLevel level = h.server().m_129783_();
        UUID me = UUID.randomUUID(), stranger = UUID.randomUUID();
        TerritoryData.get(level).activate(me, new BlockPos(100, 64, 100));
        TerritoryData.get(level).activate(stranger, new BlockPos(-900, 64, 40));
        PlayerFactionData pf = PlayerFactionData.get(level);
        PlayerKnowledge know = PlayerKnowledge.get(level);
        List<MapViewBuilder.PlaceInfo> all = MapViewService.worldPlaces(level, pf);

        List<MapViewPacket.Place> seen = MapViewBuilder.places(view(me, pf, know), all);
        assertEquals(1, seen.size());
        assertEquals(100, seen.get(0).x());
        assertTrue(seen.get(0).own());
        long sig = MapViewBuilder.signature(false, seen, null);

        assertTrue(know.learn(me, PlayerKnowledge.beaconKey(stranger)));
        assertFalse(know.learn(me, PlayerKnowledge.beaconKey(stranger)));
        seen = MapViewBuilder.places(view(me, pf, know), all);
        assertEquals(2, seen.size());
        assertFalse(seen.stream().filter(p -> p.x() == -900).findFirst().orElseThrow().own());
        assertNotEquals(sig, MapViewBuilder.signature(false, seen, null));

        UUID admin = UUID.randomUUID();
        assertEquals(all.size(), MapViewBuilder.places(
                new MapViewBuilder.Viewer(admin, pf.leaderOf(admin), true, Set.of()), all).size());
    }

    private static MapViewBuilder.Viewer view(UUID id, PlayerFactionData pf, PlayerKnowledge know) {
        return new MapViewBuilder.Viewer(id, pf.leaderOf(id), false, know.placesOf(pf, id));
    }
}
