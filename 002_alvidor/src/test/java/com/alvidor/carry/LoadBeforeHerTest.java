package com.alvidor.carry;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;

import org.junit.jupiter.api.Test;

/** The carrier's look passes her load (he rides her server copy) even where he sits before her, so the use key lays him on the bed she looks at. */
class LoadBeforeHerTest {

    @Test
    void theLookPassesTheLoadBeforeHer() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "fill -5 -65 -5 5 -65 5 minecraft:stone", "tp Player 0 -64 0", "join Bo", "op Bo", "tp Bo 0 -64 2",
                "give Player alvidor:med_bed", "as Bo kenshi debug player ko", "look 3.5 -65 0.5", "press key.use", "look 0.5 -63.5 2.5", "press key.alvidor.carry");
        String out = TestHost.lines(client, buf, "look 3.5 -64 0.5", "press key.use");
        assertTrue(out.contains("looking at block") && out.contains("alvidor.msg.bed.laid Bo"), out);
    }
}
