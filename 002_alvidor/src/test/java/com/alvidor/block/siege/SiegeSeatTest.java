/*
 * Sets a light siege engine next to a freshly joined player and sends a console use on it. The
 * test checks that the player now rides a StationSeatEntity and that the engine's block entity
 * names that player as its gunner.
 */
package com.alvidor.block.siege;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.StationSeatEntity;
import com.alvidor.entity.siege.CatapultTier;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Siege engines: a player who right-clicks a siege engine with an empty hand takes the gunner's seat. */
class SiegeSeatTest {

    @Test
    void anEmptyHandedPlayerTakesTheEnginesSeat() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer alice = h.join("Alice");
        BlockPos at = alice.m_20183_().m_7918_(3, 0, 0);
        // Flag 3 updates neighbours and sends the change to clients.
        level.m_7731_(at, KenshiBlocks.SIEGE_ENGINES.get(CatapultTier.LIGHT).get().m_49966_(), 3);
        // Alice was given nothing, so this is an empty-handed click.
        h.console(new BufferedReader(new StringReader("use Alice " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_() + "\n")));

        // The failure message lists what Alice was told, to show why she was not seated.
        StationSeatEntity seat = assertInstanceOf(StationSeatEntity.class, alice.m_20202_(), TestHost.said(alice).toString());
        // gunner looks up its rider through the level, so it must agree with the seat the player
        // rides.
        assertSame(alice, ((SiegeEngineBlockEntity) level.m_7702_(at)).gunner(level));
        assertSame(seat, alice.m_20202_());
    }
}
