package com.alvidor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import host.Main;
import org.junit.jupiter.api.Test;

/** /kenshi world: in a world not made with the Kenshi biome source the world tools refuse
 *  with a readable reason and do nothing (return 0), an unknown tree type is named as such, and a
 *  seed without the anchored cannibal settlement is reported for /kenshi goro; the siege dev tool
 *  aimed at nothing hits nothing. */
class WorldCommandRefusalTest {

    @Test
    void worldToolsRefuseReadably() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main host = new Main(new PrintStream(out, true, StandardCharsets.UTF_8), false);
        host.load();
        host.startServer(3);
        String notKenshi = "This world does not use the Kenshi biome source";
        for (String line : new String[]{"kenshi world tp ocean", "kenshi world info", "kenshi world landmark"}) {
            out.reset();
            assertEquals(0, host.run(line), line);
            assertTrue(out.toString(StandardCharsets.UTF_8).contains(notKenshi), line + ": " + out);
        }
        out.reset();
        assertEquals(0, host.run("kenshi world city Foo holy_nation"));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("Город строится только в мире Kenshi."), out.toString());
        out.reset();
        assertEquals(0, host.run("kenshi world tree nosuch x"));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("Unknown type or invalid ground"), out.toString());
        out.reset();
        assertEquals(0, host.run("kenshi goro"));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("нет якорного поселения"), out.toString());
        host.join("Ana");
        host.op("Ana");
        host.run("tp Ana 0 -64 0"); // no block within 20 in front of her
        assertEquals(0, host.runAs("Ana", "kenshi dev siege"));
    }
}
