package com.alvidor.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;

import org.junit.jupiter.api.Test;

/** Kits: a kit treats the first cut part in priority order; skill scales medic and robotics work. */
class KitTargetTest {

    @Test
    void kitPicksTheWoundAndSkillScalesTheWork() {
        LimbHealthData l = LimbHealthData.standard();
        assertNull(MedicalKitItem.findWoundedLimb(l));
        l.damageLimb(LimbType.LEFT_LEG, 10f, true);
        l.damageLimb(LimbType.RIGHT_ARM, 10f, true);
        l.damageLimb(LimbType.HEAD, 10f, false); // blunt only: no cut to dress
        assertEquals(LimbType.RIGHT_ARM, MedicalKitItem.findWoundedLimb(l));
        assertEquals(LimbType.LEFT_LEG, MedicalKitItem.findWoundedLimb(l, lt -> lt != LimbType.RIGHT_ARM));

        assertEquals(1.9f, MedicalKitItem.medicMult(10), 1e-5f);
        // Robotics 0 -> 20 ticks, 10 charges, 7.5 HP; 50 -> 14 ticks, 7 charges; 100 -> 8, 4, 75 HP.
        assertEquals(20, RepairKitItem.repairCycleTicks(0));
        assertEquals(14, RepairKitItem.repairCycleTicks(50));
        assertEquals(7, RepairKitItem.repairCost(50));
        assertEquals(4, RepairKitItem.repairCost(100));
        assertEquals(75f, RepairKitItem.repairAmount(100), 1e-4f);
    }
}
