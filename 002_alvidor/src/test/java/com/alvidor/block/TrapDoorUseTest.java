/*
 * Sets a dustwood trapdoor with setblock and has a joined player use it twice from the console.
 * After each use it reads the trapdoor's open property: true after the first use, false after the
 * second.
 */
package com.alvidor.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.TrapDoorBlock;
import org.junit.jupiter.api.Test;

/** A player's use opens one of the mod's wood trapdoors, and another use closes it. */
class TrapDoorUseTest {

    @Test
    void aUseOpensATrapdoor() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        BlockPos at = new BlockPos(0, -64, 0);
        // Nothing is given to Ana first, so the use is made with an empty hand on the trapdoor's
        // own cell.
        h.console(new BufferedReader(new StringReader("join Ana\nsetblock 0 -64 0 alvidor:dustwood_trapdoor\nuse Ana 0 -64 0\n")));
        assertTrue(level.m_8055_(at).m_61143_(TrapDoorBlock.f_57514_), "opened");
        // The second use is a separate console run after the first state was checked, so it must
        // toggle the trapdoor back from open.
        h.console(new BufferedReader(new StringReader("use Ana 0 -64 0\n")));
        assertFalse(level.m_8055_(at).m_61143_(TrapDoorBlock.f_57514_), "closed again");
    }
}
