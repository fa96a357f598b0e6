package com.alvidor.block.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvidor.entity.siege.CatapultTier;

import org.junit.jupiter.api.Test;

/** Siege engines: the cradle's aim is held to what each platform can sweep. */
class SiegeRigTest {

    @Test
    void cradleAimStaysInsideThePlatformLimits() {
        // The heavy engine sweeps 25 degrees each way, wrapping across the back: 170 + 25 = 195 = -165.
        assertEquals(-165f, SiegeRig.clampYaw(CatapultTier.HEAVY, 170f, -120f), 1e-3f);
        assertEquals(10f, SiegeRig.clampYaw(CatapultTier.HEAVY, 0f, 10f), 1e-3f);
        // Every other tier turns the whole circle; only the desired angle is wrapped.
        assertEquals(-90f, SiegeRig.clampYaw(CatapultTier.LIGHT, 0f, 270f), 1e-3f);
        // Elevation is held to -20..35.
        assertEquals(35f, SiegeRig.clampPitch(60f));
        assertEquals(-20f, SiegeRig.clampPitch(-45f));
        // The ram neither traverses nor winds up.
        assertEquals(0f, SiegeRig.traverse(CatapultTier.RAM));
        assertEquals(12, SiegeRig.throwTicks(CatapultTier.HEAVY));
    }
}
