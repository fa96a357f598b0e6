/*
 * Places the first catapult tier's siege engine beside a joined player. Its block entity reports
 * -1 as its placement time until one server tick runs, and then reports the level's game time.
 */
package com.alvidor.block.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvidor.TestHost;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.entity.siege.CatapultTier;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** Siege engines: a placed engine ticks with the level: its first server tick stamps when it was placed. */
class SiegeEngineTickTest {

    @Test
    void placedEngineTicksWithTheLevel() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        BlockPos pos = h.join("Alice").m_20183_().m_7918_(5, 0, 0);
        level.m_46597_(pos, KenshiBlocks.SIEGE_ENGINES.get(CatapultTier.values()[0]).get().m_49966_());
        SiegeEngineBlockEntity engine = (SiegeEngineBlockEntity) level.m_7702_(pos);
        assertEquals(-1, engine.placedAt());
        h.tick();
        // Both values are read after the same single tick, so the stamp equals the current game
        // time.
        assertEquals(level.m_46467_(), engine.placedAt());
    }
}
