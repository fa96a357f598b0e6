package com.alvidor.block.turret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/** Turrets: a block id finds its type; the gunner's skill shortens reload and narrows spread. */
class TurretSkillTest {

    @Test
    void gunnerSkillDrivesReloadAndSpread() {
        assertSame(TurretType.HARPOON_AUTO, TurretType.byId("harpoon_autoturret"));
        assertNull(TurretType.byId("no_such_turret"));
        assertSame(TurretType.HARPOON, TurretType.HARPOON_AUTO.mannedTwin());
        // HARPOON: 4 s at skill 0, 2 s at 100, clamped outside 0..100.
        assertEquals(80, TurretType.HARPOON.reloadTicks(0));
        assertEquals(60, TurretType.HARPOON.reloadTicks(50));
        assertEquals(40, TurretType.HARPOON.reloadTicks(150));
        // Spread falls linearly to zero at the type's perfect skill.
        assertEquals(3f, TurretType.HARPOON.spreadDeg(0), 1e-4f);
        assertEquals(0f, TurretType.HARPOON.spreadDeg(80), 1e-4f);
    }
}
