package com.alvidor.law;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.factions.FactionId;

import org.junit.jupiter.api.Test;

/** Jobs 57 and 58, law: after the server starts, its data-pack load has given the lawful factions the shipped codes
 *  (the Holy Nation's adds heresy to the organized code). */
class ShippedLawTest {

    @Test
    void theShippedCodesHoldAfterTheStart() throws Exception {
        TestHost.server(1);
        List<String> order = List.of("theft", "lockpick", "vandalism", "looting", "weapon", "assault", "kidnap", "murder");
        assertEquals(order, LawCodes.npc(FactionId.UNITED_CITIES).stream().map(s -> s.id).toList());
        List<String> holy = LawCodes.npc(FactionId.HOLY_NATION).stream().map(s -> s.id).toList();
        assertTrue(holy.containsAll(order) && holy.contains("heresy"), holy.toString());
    }
}
