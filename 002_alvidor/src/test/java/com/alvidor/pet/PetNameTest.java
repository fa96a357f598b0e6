package com.alvidor.pet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Pets: a player's pet name is cleaned and cut; a blank one falls back; kinds are found by exact id only. */
class PetNameTest {

    @Test
    void nameIsCleanedCutAndFallsBack() {
        assertEquals("aBob", PetState.cleanName("\u00a7aBob\n", PetKind.HIVE_PRINCE));
        assertEquals("abcdefghijklmnop", PetState.cleanName("abcdefghijklmnopqrst", PetKind.AGNU));
        assertEquals(PetKind.FISHMAN.defaultName, PetState.cleanName("  \u00a7\t ", PetKind.FISHMAN));
        assertEquals(PetKind.SKELETON.defaultName, PetState.cleanName(null, PetKind.SKELETON));
    }

    @Test
    void kindsByExactId() {
        assertEquals(PetKind.HIVE_WARRIOR, PetKind.byId("hive_warrior"));
        assertNull(PetKind.byId("Hive_Warrior"));
    }
}
