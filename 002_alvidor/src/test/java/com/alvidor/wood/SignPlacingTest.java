package com.alvidor.wood;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import org.junit.jupiter.api.Test;

/** Job 11 in single player: the use key puts a wood sign's wall block on the side of a wall, its standing block on a floor. */
class SignPlacingTest {

    @Test
    void aSignHangsOnAWallAndStandsOnAFloor() throws Exception {
        String out = TestHost.client("fill -5 -65 -5 5 -65 5 minecraft:stone", "fill -5 -64 3 5 -62 3 minecraft:stone",
                "tp Player 0.5 -64 0.5", "give Player alvidor:dustwood_sign 2", "look 0.5 -62.5 3", "press key.use",
                "look 0.5 -65 1.5", "press key.use", "hit Player 0 -63 2", "hit Player 0 -64 1");
        assertTrue(out.contains("breaks Wall at 0, -63, 2"), out);
        assertTrue(out.contains("breaks Standing at 0, -64, 1"), out);
    }
}
