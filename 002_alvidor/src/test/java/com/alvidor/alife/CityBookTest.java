package com.alvidor.alife;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.alife.econ.Recipe;
import com.alvidor.factions.FactionId;
import host.Main;
import org.junit.jupiter.api.Test;

/** City economy: the economy run builds the city recipe book, faction armour included, past armour that belongs to no set. */
class CityBookTest {

    /** One host a JVM (the host keeps global state): the cases share it. */
    private static Main host;

    private static Main host() throws Exception {
        return host != null ? host : (host = TestHost.kenshi());
    }

    @Test
    void econRunBuildsFactionArmourRecipes() throws Exception {
        Main h = host();
        assertEquals(1, h.run("kenshi alife econ Stack 3"));
        assertTrue(Recipe.all().stream().anyMatch(r -> "HOLY_NATION".equals(r.faction)));
    }

    /** A faction without a civilian style of its own dresses its townsfolk as wanderers or in rags: its town wants both. */
    @Test
    void aTownWantsBothCivilianStylesOfItsFaction() throws Exception {
        host();
        var demand = CityBook.demand(FactionId.SLAVE_TRADERS, 50, 10);
        assertTrue(demand.containsKey("alvidor:dustcoat"), "wanderer");
        assertTrue(demand.containsKey("alvidor:slave_rag_shirt"), "rags");
    }
}
