package com.alvidor.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Weapons: a quality level reads as the highest grade at or below it. */
class WeaponQualityTest {

    @Test
    void weaponGradesStepByLevel() {
        assertEquals(WeaponQuality.Grade.RUSTED_JUNK, WeaponQuality.gradeFor(0));
        assertEquals(WeaponQuality.Grade.CATUN_3, WeaponQuality.gradeFor(49));
        assertEquals(WeaponQuality.Grade.MK_I, WeaponQuality.gradeFor(50));
        // A tie keeps the lower grade.
        assertEquals(WeaponQuality.Grade.CATUN_3, WeaponQuality.nearest(45));
        assertEquals(WeaponQuality.Grade.MEITOU, WeaponQuality.gradeFor(100));
    }
}
