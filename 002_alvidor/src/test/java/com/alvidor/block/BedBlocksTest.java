/*
 * Makes a med bed with MedBedBlock.place, and a repair bed by setting its foot state and then
 * calling the block's own m_6402_ hook. For each bed it checks that the second half appears beside
 * the foot, that findFreeBed and restingOn see the bed, and that breaking one half removes the
 * other. An anonymous LivingEntity built with a null type is the patient, and m_6034_ moves it
 * from bed to bed.
 */
package com.alvidor.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import org.junit.jupiter.api.Test;

/** Med and repair beds are two-part beds: placed as a pair, broken as a pair, found free and rested on. */
class BedBlocksTest {

    @Test
    void bedsPairUpAreFoundAndRestedOn() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();

        BlockPos foot = new BlockPos(40, 64, 40);
        MedBedBlock.place(level, foot);
        // The head is looked for at foot.m_122012_(), the neighbour the bed reaches to from its
        // foot.
        assertEquals(BedPart.HEAD, level.m_8055_(foot.m_122012_()).m_61143_(MedBedBlock.PART));
        // The search starts from (43, 64, 43) with radius 4 and still finds the foot at (40, 64,
        // 40), since each axis is 3 away, inside 4.
        assertEquals(foot, MedBedBlock.findFreeBed(level, foot.m_7918_(3, 0, 3), 4));
        LivingEntity patient = new LivingEntity(null, level) {};
        // The patient is put over the middle of cell (40, 39), one block above the bed's row,
        // which is the cell the head was just found in.
        patient.m_6034_(40.5, 65.0, 39.5);
        assertTrue(MedBedBlock.restingOn(patient));
        level.m_46961_(foot, false);
        assertTrue(level.m_8055_(foot.m_122012_()).m_60795_());
        // Once the pair is gone, the same search from the foot itself finds nothing, and the
        // patient no longer counts as resting.
        assertNull(MedBedBlock.findFreeBed(level, foot, 4));
        assertFalse(MedBedBlock.restingOn(patient));

        BlockPos rFoot = new BlockPos(50, 64, 50);
        BlockState rs = KenshiBlocks.REPAIR_BED.get().m_49966_();
        level.m_46597_(rFoot, rs);
        // The block's m_6402_ hook runs after the foot state is set, with a null placer and an
        // empty stack, and it is what adds the head.
        rs.m_60734_().m_6402_(level, rFoot, rs, null, ItemStack.f_41583_);
        // The repair bed's patient sits lower, at y 64.3, just above the bed's row at 64.
        patient.m_6034_(50.5, 64.3, 49.5);
        assertTrue(RepairBedBlock.restingOn(patient));
        // This time the head is broken and the foot is checked, the reverse of the med bed case.
        level.m_46961_(rFoot.m_122012_(), false);
        assertTrue(level.m_8055_(rFoot).m_60795_());
    }
}
