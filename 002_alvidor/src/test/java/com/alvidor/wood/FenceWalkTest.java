/*
 * Drives a scripted single-player client through batches of command and key lines: it builds a
 * stone floor and a fence row with a one-block gap, has the player place a gate into that gap,
 * then reads her server-side position and the gate's block state. Each batch runs before the
 * assertion that follows it, so the order of batches is the order of play.
 */
package com.alvidor.wood;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** A fence line stops her even jumping; its gate, placed facing her, opens by a use, lets her through and shuts by a second. */
class FenceWalkTest {

    @Test
    void aFenceStopsHerAndItsGateLetsHerThrough() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        ServerPlayer sp = client.serverPlayer();
        // The fence row at 12 spans -8 to 8 with the block at 0 cleared, and using the floor block
        // below that gap puts the given gate there. Jumping, then walking forward from 8, checks
        // that the fence cannot be hopped.
        TestHost.lines(client, buf, "/fill -8 -65 -4 8 -65 20 minecraft:stone", "/fill -8 -64 12 8 -64 12 alvidor:dustwood_fence",
                "/setblock 0 -64 12 minecraft:air", "/tp Player 3 -64 8", "look 3 -64 20", "give Player alvidor:dustwood_fence_gate",
                "use Player 0 -65 12", "hold key.jump 60", "hold key.forward 40");
        assertTrue(sp.m_20189_() < 12, "stopped by the fence: " + sp.m_20182_());
        // She is moved in front of the gap and looks at the gate block's centre, so the press uses
        // the gate and opens it.
        TestHost.lines(client, buf, "/tp Player 0 -64 10", "look 0.5 -63.5 12.5", "press key.use", "look 0.5 -64 20", "hold key.forward 20");
        assertTrue(sp.m_20189_() > 13, "walked through the open gate: " + sp.m_20182_());
        TestHost.lines(client, buf, "look 0.5 -63.5 12.5", "press key.use");
        BlockState gate = sp.m_284548_().m_8055_(new BlockPos(0, -64, 12));
        assertTrue(!gate.m_61143_(FenceGateBlock.f_53341_) && gate.m_61143_(FenceGateBlock.f_54117_) == Direction.SOUTH, "shut again, facing her way: " + gate);
    }
}
