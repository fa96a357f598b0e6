package com.alvidor.production;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** In single player the assembly bench's Load and Start buttons reach the server's menu, the loaded slots come back to the client's copy, and the player's work makes the product. */
class StationButtonsTest {
    @Test
    void theBenchsButtonsStartItsWork() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "/fill 195 63 195 205 63 205 minecraft:stone", "/setblock 200 64 200 alvidor:assembly_bench",
                "/give Player alvidor:manual_iron_refinery 1", "/give Player alvidor:iron_plates 10", "/tp Player 200 64 203",
                "look 200.5 64.5 200.5", "press key.use", "click 220 150");
        StationMenu shown = (StationMenu) client.minecraft().f_91074_.f_36096_; // Load: the client's copy holds the plates the server's took
        assertEquals(StationRecipe.item("iron_plates"), shown.m_38853_(1).m_7993_().m_41720_());
        TestHost.lines(client, buf, "click 330 150");
        StationBlockEntity be = (StationBlockEntity) client.serverPlayer().m_9236_().m_7702_(new BlockPos(200, 64, 200));
        assertEquals(StationMenu.OP_YOU, ((StationMenu) client.minecraft().f_91074_.f_36096_).operator()); // Start: the player operates it
        long deadline = System.currentTimeMillis() + 60_000;
        while (be.m_8020_(StationBlockEntity.INPUTS).m_41619_() && System.currentTimeMillis() < deadline) client.tick();
        assertEquals(StationRecipe.item("iron_refinery"), be.m_8020_(StationBlockEntity.INPUTS).m_41720_(), buf.toString(StandardCharsets.UTF_8));
    }
}
