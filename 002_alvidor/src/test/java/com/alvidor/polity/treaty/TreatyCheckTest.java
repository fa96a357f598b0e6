/*
 * Treaties.check is run for a player against NPC factions while FactionManager values change
 * between calls. Each Check carries a key, a pass flag, the current value and the required value.
 * Each step sits one under its threshold: trust 14 of 15, relation 9 of 10, and relation 39 of 40
 * for an alliance. Raiders fail on their key whatever the reputation. An alliance whose relation
 * is met still fails without a trade pact.
 */
package com.alvidor.polity.treaty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.alvidor.TestHost;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.polity.PolityRef;
import host.Main;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** Diplomacy: a trade pact with a faction needs relation 10 and trust 15 exactly, never with raiders; an alliance needs relation 40. */
class TreatyCheckTest {

    @Test
    void pactAndAllianceThresholds() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        FactionManager fm = FactionManager.get(level);
        UUID me = UUID.randomUUID();
        PolityRef p = PolityRef.player(me), hn = PolityRef.npc(FactionId.HOLY_NATION);

        fm.setPlayerReputation(me, FactionId.HOLY_NATION, 15);   // trust follows: 15
        // Exactly 15 passes every trade check, so the bounds are inclusive.
        assertTrue(Treaties.allOk(Treaties.check(level, p, hn, Treaty.Type.TRADE)));
        fm.changeTrust(p, hn, -1);
        assertEquals(new Treaties.Check("trust", false, 14, 15),
                Treaties.firstFailed(Treaties.check(level, p, hn, Treaty.Type.TRADE)));
        fm.setPlayerReputation(me, FactionId.HOLY_NATION, 9);
        assertEquals(new Treaties.Check("rel", false, 9, 10),
                Treaties.firstFailed(Treaties.check(level, p, hn, Treaty.Type.TRADE)));

        PolityRef bandits = PolityRef.npc(FactionId.DUST_BANDITS);
        // Even reputation 100 does not lift the raider refusal.
        fm.setPlayerReputation(me, FactionId.DUST_BANDITS, 100);
        assertEquals("not_raider", Treaties.firstFailed(Treaties.check(level, p, bandits, Treaty.Type.TRADE)).key());

        fm.setPlayerReputation(me, FactionId.HOLY_NATION, 39);
        assertEquals(new Treaties.Check("rel", false, 39, 40),
                Treaties.firstFailed(Treaties.check(level, p, hn, Treaty.Type.ALLIANCE)));
        fm.setPlayerReputation(me, FactionId.HOLY_NATION, 40);
        assertEquals(new Treaties.Check("pact", false, 0, 7),     // no trade pact yet
                Treaties.firstFailed(Treaties.check(level, p, hn, Treaty.Type.ALLIANCE)));
    }
}
