/*
 * Holds two tests. The first works the static sector lease table directly, clearing it before and
 * after because the table is shared. The second spawns a human citizen on a pad beside a chest
 * shut in stone, then times its tidy goal from start to stop.
 */
package com.alvidor.entity.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.UUID;

import com.alvidor.TestHost;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Citizens: builders lease wall sectors, so two never work the same one; a citizen tidying its pack gives up a chest it cannot reach. */
class RepairSectorsTest {

    @Test
    void aSectorHasOneBuilderUntilTheLeaseRunsOut() {
        RepairSectors.clearAll();
        long city = 12_345L;
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        // Block -1 maps to sector -1, not 0, so negative coordinates round down.
        int sx = RepairSectors.sectorX(-1), sz = RepairSectors.sectorZ(16);
        assertEquals(-1, sx);
        assertEquals(1, sz);
        // a claims at tick 0. b is refused at tick 199 but may take the sector at 200, so a lease
        // lasts 200 ticks.
        assertTrue(RepairSectors.claim(city, sx, sz, a, 0L));
        assertFalse(RepairSectors.claim(city, sx, sz, b, 199L));
        assertFalse(RepairSectors.available(city, sx, sz, b, 199L));
        assertTrue(RepairSectors.available(city, sx, sz, b, 200L), "the lease ran out");
        // Leases are per sector, so b can hold the neighbouring sector while a holds its own.
        assertTrue(RepairSectors.claim(city, sx + 1, sz, b, 50L), "another sector is free");
        // Releasing ends a's lease early, which is why b can claim at tick 60, well before tick
        // 200.
        RepairSectors.release(city, sx, sz, a);
        assertTrue(RepairSectors.claim(city, sx, sz, b, 60L));
        RepairSectors.clearAll();
    }

    /** A citizen carrying more than two stacks sets out for the nearest chest to put them away, and soon gives up one walled in, which it cannot reach. */
    @Test
    void aCitizenGivesUpAChestItCannotReach() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        // Stone fills x 3..7, y -64..-62, z -2..2 first, then the chest is set inside it at
        // 5,-64,0, leaving it enclosed on every side.
        h.console(new BufferedReader(new StringReader(String.join("\n", "fill -12 -65 -12 12 -65 12 minecraft:stone",
                "fill 3 -64 -2 7 -62 2 minecraft:stone", "setblock 5 -64 0 minecraft:chest", "join Ana"))));
        HumanEntity citizen = KenshiEntities.HUMAN.get().m_20615_(level);
        citizen.m_7678_(-3.5, -64, 0.5, 0f, 0f);
        level.m_7967_(citizen);
        citizen.setCityOriginLong(BlockPos.m_121882_(0, -64, 0));
        // Fills three slots of the pack, enough to send the citizen off to put things away.
        for (int i = 0; i < 3; i++) citizen.getPersonalInventory().m_6836_(i, new ItemStack(Items.f_42416_));
        int started = -1, gaveUp = -1;
        // started is the first tick the tidy goal runs, and gaveUp the first tick after that when
        // it no longer does. The loop stops there or after 1500 ticks.
        for (int t = 0; t < 1500 && gaveUp < 0; t++) {
            h.tick();
            boolean tidying = citizen.debugRunningGoals().stream().anyMatch(CitizenTidyGoal.class::isInstance);
            if (tidying && started < 0) started = t;
            else if (!tidying && started >= 0) gaveUp = t;
        }
        assertTrue(started >= 0, "the citizen sets out for the chest");
        // The goal must end within 400 ticks of starting.
        assertTrue(gaveUp >= 0 && gaveUp - started < 400, "and soon gives it up");
    }
}
