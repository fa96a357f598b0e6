/*
 * A dedicated host takes console lines that join a player, build a floor, give a door and use
 * positions. The test then reads both door blocks directly from the host's level after each step.
 */
package com.alvidor.wood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import org.junit.jupiter.api.Test;

/** A wood door from the hand stands as two halves on the floor used, and each use opens or shuts both. */
class WoodDoorTest {

    @Test
    void aWoodDoorIsPlacedAsTwoHalvesAndOpenedAndShutByUse() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        BlockPos lower = new BlockPos(0, -64, 2), upper = lower.m_7494_();
        // Using the top of the floor block at 0 -65 2 places the lower half at 0 -64 2, with the
        // upper half above it.
        console(h, "join Ana\nfill -3 -65 -3 3 -65 3 minecraft:stone\ngive Ana alvidor:dustwood_door\nuse Ana 0 -65 2\n");
        DoorBlock door = (DoorBlock) KenshiWoodBlocks.DOOR.get(KWood.DUSTWOOD).get();
        assertTrue(level.m_8055_(lower).m_60713_(door) && level.m_8055_(upper).m_60713_(door), "both halves stand");
        assertEquals(DoubleBlockHalf.UPPER, level.m_8055_(upper).m_61143_(DoorBlock.f_52730_));
        // The door is opened through its lower half and shut through its upper half, so a use on
        // either half must toggle both.
        console(h, "use Ana 0 -64 2\n");
        assertTrue(door.m_52815_(level.m_8055_(lower)) && door.m_52815_(level.m_8055_(upper)), "opened");
        console(h, "use Ana 0 -63 2\n");
        assertFalse(door.m_52815_(level.m_8055_(lower)) || door.m_52815_(level.m_8055_(upper)), "shut");
    }

    /**
     * Wraps newline-separated lines in the reader that the host's console consumes.
     */
    private static void console(Main h, String lines) throws Exception {
        h.console(new BufferedReader(new StringReader(lines)));
    }
}
