/*
 * Spawns a slot machine on a stone floor, gives the player 500 kats and stands it one block from
 * the machine, looking at it; a plain wheel scroll must leave the bet at 25, while the same scroll
 * with the alt-bound key held must raise it.
 */
package com.alvidor.client.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.slot.SlotMachineEntity;
import host.ClientHost;
import org.junit.jupiter.api.Test;

/** The wheel turned with alt held, while aiming at a slot machine, raises the player's bet there. */
class SlotScrollTest {

    @Test
    void altAndTheWheelAtAMachineRaiseTheBet() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        String out = TestHost.lines(client, buf, "fill -5 -65 -5 5 -65 5 minecraft:stone", "/kenshi spawn slot", "/kenshi give kats 500",
                "/tp Player 0.5 -64 3", "look 0.5 -63 0.5");
        // The output must name the machine under the crosshair, or the scrolls below would not
        // reach it and the checks would prove nothing.
        assertTrue(out.contains("looking at slot_machine"), out);
        // Only one machine is spawned, so the first one found on the server level is the one being
        // aimed at.
        SlotMachineEntity machine = client.serverPlayer().m_284548_().m_45976_(SlotMachineEntity.class, null).get(0);
        TestHost.lines(client, buf, "scroll 1"); // no alt: the hotbar's
        // 25 is the bet the machine starts with, so any change here would come from the plain
        // scroll.
        assertTrue(machine.betOf(client.serverPlayer()) == 25, "the plain wheel left the bet");
        TestHost.lines(client, buf, "hold key.alvidor.territory_show 2", "scroll 1"); // left alt held
        assertTrue(machine.betOf(client.serverPlayer()) > 25, "the bet went up");
    }
}
