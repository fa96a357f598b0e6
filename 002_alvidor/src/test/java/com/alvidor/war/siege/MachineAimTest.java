package com.alvidor.war.siege;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.alvidor.TestHost;
import com.alvidor.entity.siege.CatapultTier;
import com.alvidor.war.Campaign;
import com.alvidor.war.Cargo;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Siege battery: every engine tier finds a firing solution onto a wall within its range; out of range it falls back to a miss;
 *  camp machines that are only out of sight (unloaded) do not count as out of ammunition. */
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

    @Test
    void machinesOutOfSightAreNotOutOfAmmunition() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        Campaign c = new Campaign(UUID.randomUUID(), Campaign.Kind.RAID, UUID.randomUUID(), "PLAYER",
                Campaign.Intent.CAPTURE, Campaign.Stance.RESOLUTE, new Campaign.Origin("beacon", 10, 64, 10),
                new Campaign.Target("Base", "", 0, 64, 0, 16, null, null), new Cargo(), 1);
        Staff staff = Staff.of(level, c);
        c.camp = new Camp(60, 64, 0, 1, 0, staff.city.entries.get(0));
        c.camp.machines.add(new BlockPos(200_000, 64, 200_000));           // in a chunk not loaded
        assertNull(staff.assaultReason(level, 0, List.of()));
    }
}
