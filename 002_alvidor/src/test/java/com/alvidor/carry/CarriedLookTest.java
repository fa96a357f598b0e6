package com.alvidor.carry;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;

import org.junit.jupiter.api.Test;

/** In single player, a carried body keeps the host's pick radius (EntityPickRadiusMixin), so the
 *  carrier's look passes it and the use key lays him on a med bed, or cages him. */
class CarriedLookTest {

    @Test
    void theCarrierLooksPastHerLoad() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "fill -8 -65 -8 8 -65 8 minecraft:stone", "tp Player 0.5 -64 0.5", "give Player alvidor:kenshi_cage",
                "look -2.5 -64.9 0.5", "press key.use", "setblock 0 -64 4 alvidor:med_bed", "join Bo", "op Bo", "join Cy", "op Cy",
                "tp Bo 2.5 -64 0.5", "tp Cy 2.5 -64 0.5", "as Bo kenshi debug player ko", "as Cy kenshi debug player ko");
        String bed = TestHost.lines(client, buf, "look 2.5 -63.8 0.5", "press key.alvidor.carry", "look 0.5 -63.8 4.5", "press key.use");
        assertTrue(bed.contains("alvidor.msg.bed.laid"), bed);
        String cage = TestHost.lines(client, buf, "look 2.5 -63.8 0.5", "press key.alvidor.carry", "look -2.5 -63.5 0.5", "press key.use");
        assertTrue(cage.contains("alvidor.msg.cage.imprisoned"), cage);
    }
}
