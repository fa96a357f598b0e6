/*
 * Places a cage at a fixed spot on a one-player test server and runs its on-placed hook so the rig
 * gets its upper half. It then follows one cell through CageRegistry.nearestFreeCage: the cell is
 * offered while unlocked, hidden while NPC-locked, offered again after a forced unlock, and gone
 * once the rig is broken. Each step starts from the state the one before left.
 */
package com.alvidor.block.cage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.block.KenshiBlocks;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import org.junit.jupiter.api.Test;

/** A placed cage is a two-high rig whose lower half holds the cell; free unlocked cells are offered, a broken rig goes whole. */
class CageRigTest {

    @Test
    void placedCageIsOfferedUntilLockedAndBreaksAsOne() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        BlockPos pos = new BlockPos(10, 64, 10);
        BlockState cage = KenshiBlocks.CAGE.get().m_49966_();
        level.m_46597_(pos, cage);
        // Setting the state writes only the lower half; this hook, run with no placer and an empty
        // stack, adds the upper half checked next.
        cage.m_60734_().m_6402_(level, pos, cage, null, ItemStack.f_41583_);

        assertEquals(DoubleBlockHalf.UPPER, level.m_8055_(pos.m_7494_()).m_61143_(CageBlock.HALF));
        // Only the lower half carries a block entity.
        assertNull(level.m_7702_(pos.m_7494_()));
        CageBlockEntity be = assertInstanceOf(CageBlockEntity.class, level.m_7702_(pos));
        // The search starts four blocks east of the cage with radius 8, so the cage is in range.
        assertEquals(pos, CageRegistry.nearestFreeCage(level, new BlockPos(14, 64, 10), 8, false));
        be.npcLock();
        assertNull(CageRegistry.nearestFreeCage(level, pos, 8, false));
        be.forceUnlock();
        assertEquals(pos, CageRegistry.nearestFreeCage(level, pos, 8, false));

        // Breaking the upper half without drops must take the lower half and its block entity with
        // it, and take the cell out of the registry.
        level.m_46961_(pos.m_7494_(), false);
        assertTrue(level.m_8055_(pos).m_60795_());
        assertTrue(be.m_58901_());
        assertNull(CageRegistry.nearestFreeCage(level, pos, 8, false));
    }
}
