package com.alvidor.animal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Animals and horses: a species rig loads once from the mod's resources and gives a gait. */
class AnimalRigTest {

    @Test
    void rigLoadsOnceAndGivesAStride() {
        AnimalRig horse = AnimalRig.get("horse");
        assertSame(horse, AnimalRig.get("horse"), "rigs are loaded once");
        assertEquals(0, horse.idx("body"));
        assertEquals(-1, horse.idx("tail"));
        // The shipped rig: a body, a head in front, two pairs of legs under it whose hip height gives the stride.
        assertEquals(2, horse.legPairs);
        assertTrue(horse.stride(0.01f) >= 0.3f);
        assertNotEquals(30f, horse.maxSwing, "the spacing of its left feet sets the swing limit, not the default");
        assertThrows(IllegalStateException.class, () -> AnimalRig.get("no_such_beast"));
    }
}
