/*
 * Checks faction war doctrines: the Holy Nation's style and ruthlessness, the cannibals' eating,
 * the fallback for a null faction, and the Dust Bandits' breakAt value.
 */
package com.alvidor.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.factions.FactionId;

import org.junit.jupiter.api.Test;

/** War campaigns: each faction's way of war, with a default for the unlisted. */
class WarDoctrineTest {

    @Test
    void doctrinesByFaction() {
        WarDoctrine.Rule hn = WarDoctrine.of(FactionId.HOLY_NATION);
        assertEquals(WarDoctrine.Style.SIEGE, hn.style());
        assertEquals(WarDoctrine.Ruthless.HERESY, hn.ruthless());
        assertTrue(WarDoctrine.of(FactionId.CANNIBALS).eats());
        // A null faction gets DEFAULT.
        assertEquals(WarDoctrine.DEFAULT, WarDoctrine.of(null));
        assertEquals(0.3, WarDoctrine.breakAt(FactionId.DUST_BANDITS));
    }
}
