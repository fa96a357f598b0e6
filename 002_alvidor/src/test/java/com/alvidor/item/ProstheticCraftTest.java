package com.alvidor.item;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Prosthetics: a crafter's skill sets the band of quality a limb can come out in. */
class ProstheticCraftTest {

    @Test
    void craftBandFollowsSkill() {
        // Mean 10 at skill 0 (band clipped at 0), 48 at 50, 85 at 100; +/- 12 around it.
        assertArrayEquals(new int[] {0, 22}, ProstheticQuality.craftRange(0));
        assertArrayEquals(new int[] {36, 60}, ProstheticQuality.craftRange(50));
        assertArrayEquals(new int[] {73, 97}, ProstheticQuality.craftRange(100));
        assertArrayEquals(ProstheticQuality.craftRange(100), ProstheticQuality.craftRange(250));
        // The odds of reaching a floor use the uniform 25-wide roll.
        assertEquals(11 / 25f, ProstheticQuality.chanceAtLeast(50, 50), 1e-5f);
        assertEquals(1f, ProstheticQuality.chanceAtLeast(50, 36));
        assertEquals(0f, ProstheticQuality.chanceAtLeast(50, 61));
    }
}
