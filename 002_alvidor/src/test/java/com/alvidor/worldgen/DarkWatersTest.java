package com.alvidor.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Weather hazards: past the wavy edge of the continent lie the Dark Waters, under full fog. */
class DarkWatersTest {

    @Test
    void edgeOfTheWorld() {
        // The centre of the map is the world, far from the edge: no fog.
        assertFalse(DarkWaters.inside(0, 0));
        assertEquals(0.0, DarkWaters.fog(0, 0));
        // Three border widths out is always past the edge, whatever the wobble: full fog.
        int far = DarkWaters.HALF + 3 * (int) DarkWaters.WOBBLE;
        assertTrue(DarkWaters.inside(far, 0));
        assertTrue(DarkWaters.inside(-far, far));
        assertEquals(1.0, DarkWaters.fog(far, 0));

        // In continent mode the biome there is the Dark Waters; the centre keeps its own biome.
        boolean was = KenshiBiomeComputer.isContinents();
        KenshiBiomeComputer.setContinents(true);
        try {
            assertEquals(KenshiBiomeType.DARK_WATERS, KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, far, 0));
            assertNotEquals(KenshiBiomeType.DARK_WATERS, KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, 0, 0));
        } finally {
            KenshiBiomeComputer.setContinents(was);
        }
    }
}
