/*
 * Checks that a bed counts as taken once a mob holds it as its rest bed and lies on it. Two humans
 * are spawned on a floor next to a single two-block bed. The first claims the bed through the
 * director's search, and the second's search over the same radius of 8 must then find nothing.
 */
package com.alvidor.entity.npc;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alvidor.TestHost;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Test;

/** Medical: a bed a mob was laid on, as a rest order lays it, is not handed to a second mob. */
class MedevacBedTest {

    @Test
    void oneBedIsNotHandedToTwoMobs() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        BlockPos foot = new BlockPos(0, -64, 0);
        TestHost.floor(level, foot, 6);
        // The bed is placed as two separate blocks, foot first, then the head on the neighbouring
        // block, so both halves exist before any search runs.
        level.m_7731_(foot, Blocks.f_50028_.m_49966_().m_61124_(BlockStateProperties.f_61391_, BedPart.FOOT), 3);
        level.m_7731_(foot.m_122020_(1), Blocks.f_50028_.m_49966_().m_61124_(BlockStateProperties.f_61391_, BedPart.HEAD), 3);
        // The second mob stands 3 blocks from the bed, well inside the search radius of 8.
        HumanEntity first = human(level, 0, 0), second = human(level, 3, 0);
        BlockPos bed = MedevacDirector.freeBedAround(level, first, 8);
        assertNotNull(bed, "the first mob finds the bed");
        // Both the field and the position are set, as a rest order sets them, so the bed is held
        // by a mob lying on it.
        first.medRestBed = bed;
        first.m_6034_(bed.m_123341_() + 0.5, bed.m_123342_() + 0.55, bed.m_123343_() + 0.5);
        assertNull(MedevacDirector.freeBedAround(level, second, 8), "the other half of the same bed is not free");
    }

    /**
     * Spawns a human at the centre of block (x, z) at floor height -64.
     */
    private static HumanEntity human(ServerLevel level, double x, double z) {
        HumanEntity mob = KenshiEntities.HUMAN.get().m_20615_(level);
        mob.m_6034_(x + 0.5, -64, z + 0.5);
        level.m_7967_(mob);
        return mob;
    }
}
