package com.alvidor.combat.limb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Limbs: wounds lower a part's health, a ruined vital puts the body down, then kills it. */
class LimbHealthDataTest {

    @Test
    void woundsDownThenKill() {
        LimbHealthData l = LimbHealthData.standard();
        assertEquals(60f, l.getMaxHp(LimbType.CHEST));
        assertEquals(45f, l.getMaxHp(LimbType.LEFT_ARM));
        assertFalse(l.isDown(0));
        assertFalse(l.isDead());

        // A blunt blow leaves the chest at a third of its health, the body still standing.
        l.damageLimb(LimbType.CHEST, 40f, false);
        assertEquals(20f, l.getHp(LimbType.CHEST), 0.01f);
        assertFalse(l.isDown(0));

        // Past the knockout point the body goes down; past minus its max health the vital kills.
        l.damageLimb(LimbType.CHEST, 60f, false);
        assertTrue(l.isDown(0));
        assertFalse(l.isDead());
        float past = l.damageLimb(LimbType.CHEST, 100f, false);
        assertTrue(past > 0f);
        assertTrue(l.isDead());
    }

    @Test
    void theForcedWakeRaisesAVitalWhoseCutWasDressed() {
        LimbHealthData l = LimbHealthData.standard();
        // A cut chest, dressed in the field: its deficit is now healing damage, and the body is down.
        l.damageLimb(LimbType.CHEST, 100f, true);
        l.applyFak(LimbType.CHEST, 100f);
        assertTrue(l.isDown(0));

        // Two minutes down wake the body whatever its vitals say.
        for (int s = 0; s < 120; s++) l.tick(1f, 0, 1f, 1f, 1f, true, lt -> false);
        assertFalse(l.isDown(0));
        assertTrue(l.getFunctionalHp(LimbType.CHEST) >= 1f);
    }
}
