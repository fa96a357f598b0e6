/*
 * Places a manned harpoon turret straight into the level beside Alice, then has Alice and Bob use
 * it in that order from a single console script. It checks that the seat, the seat's link back to
 * its rider and the turret's gunner all point at Alice.
 */
package com.alvidor.block.turret;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.StationSeatEntity;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Turrets: a player who right-clicks a manned turret with an empty hand takes its seat and is its gunner;
 *  a second player finds the seat taken. */
class TurretSeatTest {

    @Test
    void anEmptyHandedPlayerTakesTheGunnersSeat() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer alice = h.join("Alice");
        h.join("Bob");
        BlockPos tp = alice.m_20183_().m_7918_(2, 0, 0);
        // The block state has TurretBlock.FACING set to Direction.UP before placing.
        level.m_7731_(tp, KenshiBlocks.TURRETS.get(TurretType.HARPOON).get().m_49966_().m_61124_(TurretBlock.FACING, Direction.UP), 3);
        // The same "x y z" text serves both use commands, so both players target the one turret
        // block.
        String use = tp.m_123341_() + " " + tp.m_123342_() + " " + tp.m_123343_();
        // Alice's line runs before Bob's, so she takes the seat first and Bob's use finds it
        // occupied.
        h.console(new BufferedReader(new StringReader("use Alice " + use + "\nuse Bob " + use + "\n")));

        StationSeatEntity seat = assertInstanceOf(StationSeatEntity.class, alice.m_20202_(), "Alice sits on the turret's seat");
        assertSame(alice, seat.m_146895_());
        assertSame(alice, ((TurretBlockEntity) level.m_7702_(tp)).gunner(level), "the turret has its gunner");
        // Bob is fetched again by name from the server, and the check expects him to be riding
        // nothing.
        assertFalse(h.server().m_6846_().m_11255_("Bob").m_20159_(), "the seat takes one gunner");
    }
}
