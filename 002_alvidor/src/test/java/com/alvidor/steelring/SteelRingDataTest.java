/*
 * Sets every war field on a fresh SteelRingData, writes it into an empty tag and loads it back,
 * checking each value and both sets survive.
 */
package com.alvidor.steelring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** The Steel Ring endgame: the imperial war's state outlives a save. */
class SteelRingDataTest {

    @Test
    void warStateRoundTrip() {
        // Loading from an empty tag gives the blank starting state to build on.
        SteelRingData d = SteelRingData.load(new CompoundTag());
        UUID offender = UUID.randomUUID();
        d.awakened = true;
        d.phase = SteelRingData.Phase.WAR;
        d.offender = offender;
        d.taken = 3;
        d.seized.add("Heft");
        d.kingslayers.add(offender);
        // Save and load produce a new object, so each assertion below reads the reloaded copy, not
        // d.
        SteelRingData back = SteelRingData.load(d.m_7176_(new CompoundTag()));
        assertTrue(back.awakened);
        assertEquals(d.phase, back.phase);
        assertEquals(offender, back.offender);
        assertEquals(3, back.taken);
        assertTrue(back.seized.contains("Heft"));
        assertTrue(back.kingslayers.contains(offender));
    }
}
