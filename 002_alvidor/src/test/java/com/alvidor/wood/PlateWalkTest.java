/*
 * Walks a client player along z 0 over dry grass at 3, a button at 5 and a plate at 7, one short
 * forward hold at a time, so the point where she stops can be checked. The plate's pressed state
 * is read from the server level while she stands on it and again after she leaves.
 */
package com.alvidor.wood;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.PressurePlateBlock;
import org.junit.jupiter.api.Test;

/** Dry grass, a wood pressure plate and button copy host blocks made without collision, so she walks through them, pressing the plate. */
class PlateWalkTest {

    @Test
    void thePlayerWalksThroughGrassPlateAndButtonPressingThePlate() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        ServerPlayer sp = client.serverPlayer();
        BlockPos plate = new BlockPos(7, -64, 0);
        TestHost.lines(client, buf, "fill -4 -65 -4 12 -65 4 minecraft:stone", "setblock 3 -64 0 alvidor:dry_grass", "setblock 5 -64 0 alvidor:dustwood_button",
                "setblock 7 -64 0 alvidor:dustwood_pressure_plate", "/tp Player 0.5 -64 0.5", "look 20 -62.4 0.5");
        // The loop stops once she passes 7.2, onto the plate, or after 100 holds, so a blocked
        // walk ends and fails the assertion instead of hanging.
        for (int i = 0; i < 100 && sp.m_20185_() < 7.2; i++) TestHost.lines(client, buf, "hold key.forward 1");
        // Thirty repeated look lines keep her standing still on the plate before its state is
        // read.
        TestHost.lines(client, buf, java.util.Collections.nCopies(30, "look 20 -62.4 0.5").toArray(String[]::new));
        boolean on = sp.m_9236_().m_8055_(plate).m_61143_(PressurePlateBlock.f_55249_);
        assertTrue(on && sp.m_20185_() < 8.2, "through grass and button, standing on the plate pressed: " + sp.m_20182_() + ", pressed " + on);
        for (int i = 0; i < 100 && sp.m_20185_() < 8.4; i++) TestHost.lines(client, buf, "hold key.forward 1");
        // After she steps past 8.4, the loop waits up to 40 lines for the plate to read unpressed,
        // which allows for a release that comes later than the step.
        for (int i = 0; i < 40 && sp.m_9236_().m_8055_(plate).m_61143_(PressurePlateBlock.f_55249_); i++) TestHost.lines(client, buf, "look 20 -62.4 0.5");
        assertTrue(sp.m_20185_() >= 8.4 && !sp.m_9236_().m_8055_(plate).m_61143_(PressurePlateBlock.f_55249_), "off the plate, released: " + sp.m_20182_());
    }
}
