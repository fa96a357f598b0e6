/*
 * Builds a small powered base on a test server from three blocks: a city beacon at the player's
 * feet, a generator three blocks along x and a drill three blocks the other way. Each block goes
 * in through the place helper so the block is told who placed it. After the generator is fuelled,
 * the server is ticked so the power grid can balance. The test then reads the drill's supply and
 * last work tick and the generator's remaining fuel.
 */
package com.alvidor.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.power.PowerBlockEntity;
import com.alvidor.block.power.PowerType;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** Production: in a player's territory a fuelled generator powers an automatic drill, whose block-entity tick then works. */
class StationTickTest {

    /**
     * Setting the state alone does not pass the player, so the extra call hands her to the block
     * as well. The helper returns the position so a caller can fetch the block entity in one
     * expression.
     */
    static BlockPos place(ServerLevel level, ServerPlayer by, BlockPos pos, BlockState state) {
        level.m_46597_(pos, state);
        state.m_60734_().m_6402_(level, pos, state, by, ItemStack.f_41583_);
        return pos;
    }

    @Test
    void poweredAutoStationWorksEachTick() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer alice = h.join("Alice");
        BlockPos at = alice.m_20183_();
        place(level, alice, at, KenshiBlocks.CITY_BEACON.get().m_49966_());
        PowerBlockEntity generator = (PowerBlockEntity) level.m_7702_(place(level, alice, at.m_7918_(3, 0, 0),
                KenshiBlocks.POWER.get(PowerType.GENERATOR).get().m_49966_()));
        generator.insertFuel(new ItemStack(KMaterial.FUEL.item(), 8));
        StationBlockEntity drill = (StationBlockEntity) level.m_7702_(place(level, alice, at.m_7918_(-3, 0, 0),
                KenshiBlocks.STATIONS.get(StationType.ORE_DRILL_3).get().m_49966_()));
        // Any 45 ticks in a row span at least two 20-tick balancing rounds, whichever tick the
        // first round lands on.
        for (int i = 0; i < 45; i++) h.tick(); // the grid balances every 20 ticks
        assertTrue(drill.powerSupply() > 0f, "the grid powers the drill");
        // Equal to the level's current game time means the drill worked on the very last tick, not
        // merely once at some point.
        assertEquals(level.m_46467_(), drill.getLastWorkTick(), "the drill worked on this tick");
        assertTrue(generator.fuel() < 8f, "the generator burns its fuel");
    }
}
