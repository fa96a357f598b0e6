/*
 * Lays a floor and a three-high stone wall along z 3, with a one-wide gap at x 0 that holds the
 * mod's door. Two followers are spawned with Ana on the south side, and then she is moved past the
 * wall. The server ticks until a mob has passed and the door is closed again. Along the way it
 * records whether the door was ever seen open.
 */
package com.alvidor.entity.ai.locomotion;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.DoorBlock;
import org.junit.jupiter.api.Test;

/** Ana's followers walk after her through the wood door in a wall, opening it and shutting it behind them. */
class DoorwayTest {

    @Test
    void followersOpenTheDoorPassAndShutIt() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        // Ana moves to z 8 only after the squad is spawned beside her at z 0, so the followers
        // start on the near side of the wall.
        h.console(new BufferedReader(new StringReader("join Ana\nop Ana\nfill -10 -65 -10 10 -65 12 minecraft:stone\n"
                + "fill -10 -64 3 10 -62 3 minecraft:stone\nsetblock 0 -63 3 minecraft:air\nsetblock 0 -64 3 alvidor:ironwood_door\n"
                + "tp Ana 0 -64 0\nas Ana kenshi spawn squad 2\ntp Ana 0 -64 8\n")));
        BlockPos door = new BlockPos(0, -64, 3);
        boolean opened = false, through = false;
        long deadline = System.currentTimeMillis() + 60_000;
        // Ends once a mob has passed and the door is shut again, or after 60 seconds of wall time.
        while (!(through && !isOpen(level, door)) && System.currentTimeMillis() < deadline) {
            h.tick();
            opened |= isOpen(level, door);
            // z above 4.5 puts a mob clear of the wall block at z 3.
            for (Entity e : level.m_8583_()) through |= e instanceof KenshiMobBase && e.m_20189_() > 4.5;
        }
        assertTrue(opened, "the door opened");
        assertTrue(through, "a follower passed the wall");
        assertFalse(isOpen(level, door), "the door is shut behind them");
    }

    private static boolean isOpen(ServerLevel level, BlockPos pos) {
        // Anything other than a door block counts as closed.
        return level.m_8055_(pos).m_60734_() instanceof DoorBlock d && d.m_52815_(level.m_8055_(pos));
    }
}
