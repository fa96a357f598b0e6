/*
 * Runs a single-player client that lays a stone floor and places a dustwood door by pressing use
 * while looking at the floor. It opens the door with a second use aimed at the door's lower half,
 * then presses use once more at the same point. The client output must report the door block as
 * looked at, and the door's open property must go from true to false.
 */
package com.alvidor.block.door;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;

/** In single player, a wood door placed and opened by the use key is still looked at, so a second use shuts it. */
class DoorLookTest {

    @Test
    void theUseKeyShutsTheOpenDoorLookedAt() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "fill -5 -65 -5 5 -65 5 minecraft:stone", "give Player alvidor:dustwood_door",
                "look 0.5 -64 2.5", "press key.use", "look 0.5 -63.5 2.5", "press key.use");
        // The door stands on the floor block that was clicked at 0.5 -64 2.5.
        BlockPos door = new BlockPos(0, -64, 2);
        assertTrue(client.serverPlayer().m_9236_().m_8055_(door).m_61143_(BlockStateProperties.f_61446_), "opened");
        // The ray must still hit the open door here, and the printed line shows which block it
        // hit.
        String out = TestHost.lines(client, buf, "look 0.5 -63.5 2.5", "press key.use");
        assertTrue(out.contains("looking at block 0, -64, 2"), out);
        assertFalse(client.serverPlayer().m_9236_().m_8055_(door).m_61143_(BlockStateProperties.f_61446_), "shut again");
    }
}
