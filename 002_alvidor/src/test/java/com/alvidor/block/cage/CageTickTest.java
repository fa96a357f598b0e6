/*
 * Checks that a placed cage is ticked by the server. An NPC-locked cage with nobody inside is
 * hidden from the registry until ten server ticks pass, after which it is offered again.
 */
package com.alvidor.block.cage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alvidor.TestHost;
import com.alvidor.block.KenshiBlocks;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** Cages: a placed cage ticks with the level: an empty cage drops a leftover law lock. */
class CageTickTest {

    @Test
    void emptyCageTickDropsTheLawLock() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        BlockPos pos = h.join("Alice").m_20183_().m_7918_(4, 0, 0);
        BlockState cage = KenshiBlocks.CAGE.get().m_49966_();
        level.m_46597_(pos, cage);
        // The on-placed hook is run by hand, as in a real placement, so the rig is complete before
        // it is locked.
        cage.m_60734_().m_6402_(level, pos, cage, null, ItemStack.f_41583_);
        ((CageBlockEntity) level.m_7702_(pos)).npcLock();
        assertNull(CageRegistry.nearestFreeCage(level, pos, 8, false));
        for (int i = 0; i < 10; i++) h.tick(); // the cage looks every 10 ticks
        // The empty cell's tick has dropped the lock, so the cage is free again.
        assertEquals(pos, CageRegistry.nearestFreeCage(level, pos, 8, false));
    }
}
