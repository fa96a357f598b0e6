package com.alvidor.block.power;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import org.junit.jupiter.api.Test;

/** In single player, the use key clicks the face looked at, so a spotlight goes on a wall's side,
 *  facing out of it. */
class WallMountKeyTest {

    @Test
    void theUseKeyHangsASpotlightOnTheWallLookedAt() throws Exception {
        String out = TestHost.client("fill -5 -65 -5 5 -65 5 minecraft:stone", "fill -5 -64 3 5 -62 3 minecraft:stone",
                "tp Player 0.5 -64 0.5", "give Player alvidor:spotlight", "look 0.5 -62.5 3", "press key.use", "hit Player 0 -63 2");
        assertTrue(out.contains("breaks PowerBlock{f_52588_=NORTH"), out);
    }
}
