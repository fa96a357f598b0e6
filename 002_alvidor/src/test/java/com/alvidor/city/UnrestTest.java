package com.alvidor.city;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Job 50, city economy: unrest bands at their bounds, the target's caps on hunger and missing guards, and the daily drift that rises faster than it falls. */
class UnrestTest {

    @Test
    void bandsCapsAndDrift() {
        assertEquals(Unrest.Band.CALM, Unrest.band(19.99));
        assertEquals(Unrest.Band.UNEASY, Unrest.band(20));
        assertEquals(Unrest.Band.LAWLESS, Unrest.band(79.99));
        assertEquals(Unrest.Band.COLLAPSE, Unrest.band(80));
        // hunger and guard gap are fractions: out-of-range input counts as 0 or 1
        assertEquals(40.0, Unrest.target(0, 0, 0, 5.0, 1.0), 1e-9);
        assertEquals(0.0, Unrest.target(0, 0, 0, -1.0, -1.0), 1e-9);
        assertEquals(100.0, Unrest.target(100, 60, 100, 1, 1), 1e-9);
        assertEquals(Unrest.CRIME_CAP, Unrest.crimeHeat(58), 1e-9);
        assertEquals(26.0, Unrest.afterDay(20, 70), 1e-9);
        assertEquals(66.0, Unrest.afterDay(70, 20), 1e-9);
        assertEquals(50.0, Unrest.afterDay(50, 50), 1e-9);
    }
}
