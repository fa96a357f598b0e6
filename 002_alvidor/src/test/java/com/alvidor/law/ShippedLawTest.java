package com.alvidor.law;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.alife.WorldSim;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.polity.PolityRef;
import com.alvidor.worldgen.city.CitySites;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Law: after the server starts, its data-pack load has given the lawful factions the shipped codes
 *  (the Holy Nation's adds heresy to the organized code), and in a Kenshi world a theft a city's own people see is
 *  fined under its law. */
class ShippedLawTest {

    @Test
    void theShippedCodesHoldAfterTheStartAndATheftSeenInACityIsCharged() throws Exception {
        Main h = TestHost.kenshi();
        List<String> order = List.of("theft", "lockpick", "vandalism", "looting", "weapon", "assault", "kidnap", "murder");
        assertEquals(order, LawCodes.npc(FactionId.UNITED_CITIES).stream().map(s -> s.id).toList());
        List<String> holy = LawCodes.npc(FactionId.HOLY_NATION).stream().map(s -> s.id).toList();
        assertTrue(holy.containsAll(order) && holy.contains("heresy"), holy.toString());

        ServerLevel level = h.server().m_129783_();
        CitySites.City city = CitySites.named(level.m_7328_(), WorldSim.tdf()).stream()
                .filter(c -> LawCodes.lawful(CityOwnership.currentFaction(level, c).toFactionId())).findFirst().orElseThrow();
        ServerPlayer thief = h.join("Thief");
        thief.m_8999_(level, city.cx() + 0.5, city.flatY() + 1, city.cz() + 0.5, 0, 0); // out of the race hall, into the city
        HumanEntity witness = KenshiEntities.HUMAN.get().m_20615_(level);
        witness.setFactionId(CityOwnership.currentFaction(level, city).toFactionId());
        witness.m_6034_(city.cx() + 2.5, city.flatY() + 1, city.cz() + 0.5);
        level.m_7967_(witness);
        h.tick(); // the witness enters the spatial index the law looks in

        LawWitnesses.report(level, thief, thief.m_20183_(), Deed.STEAL);
        PolityRef judge = PolityRef.of(LawAuthority.atCity(level, city));
        assertEquals(150, LawBook.get(level).owed(thief.m_20148_(), judge), "the theft statute's first step, a fine of 150");
    }
}
