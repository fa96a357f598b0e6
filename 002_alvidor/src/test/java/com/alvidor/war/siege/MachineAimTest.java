package com.alvidor.war.siege;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.entity.siege.CatapultTier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Job 62 (siege battery): every engine tier finds a firing solution onto a wall within its range; out of range it falls back to a miss. */
class MachineAimTest {

    @Test
    void eachTierSolvesAShotWithinRangeAndMissesBeyondIt() {
        BlockPos at = new BlockPos(0, 64, 0);
        int shooters = 0;
        for (CatapultTier t : CatapultTier.values()) {
            double r = MachineAim.maxRange(t);
            if (r <= 0) continue; // rams do not shoot
            shooters++;
            float power = t.launchPower * com.alvidor.block.siege.SiegeEngineBlockEntity.MARK_POWER[1];
            MachineAim.Shot s = MachineAim.solve(null, t, power, at, new Vec3(r * 0.6, 66, 3));
            assertTrue(s.clear() && s.miss() < 1.0, t + " " + s);
            MachineAim.Shot far = MachineAim.solve(null, t, power, at, new Vec3(r * 3, 64, 0));
            assertTrue(!far.clear() && far.miss() > 1.0, t + " " + far);
        }
        assertTrue(shooters > 0);
    }
}
