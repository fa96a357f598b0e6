package com.alvidor.squad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Squads: the caps on squads and the rising price of each further hire. */
class SquadLimitsTest {

    @Test
    void capsAndHirePrice() {
        List<Squad> squads = List.of(new Squad(UUID.randomUUID(), "A"));
        assertTrue(SquadLimits.squadRoom(squads));
        assertTrue(SquadLimits.room(squads, Squad.Category.SORTIE, SquadLimits.SORTIE_MAX));
        assertEquals(SquadLimits.CITY_MAX, SquadLimits.max(Squad.Category.CITY));
        assertEquals(205, SquadLimits.hirePrice(100, 10));
        assertEquals(1, SquadLimits.hirePrice(0, 0));
    }
}
