/*
 * Drives a one-player test server through its console: a player joins, then the worldstate and
 * terrain debug commands must each return 1. The captured output must name her with her entity
 * chunk ticking, then report zero mismatches.
 */
package com.alvidor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.Main;
import org.junit.jupiter.api.Test;

/** /kenshi debug: worldstate reports a joined player's chunk as loaded and ticking; terrain checks its snapshot against the level. */
class DebugWorldStateTerrainTest {

    @Test
    void worldStateAndTerrainAnswer() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main h = TestHost.server(1, out);
        h.join("Alice");
        // Clears the join messages so each check sees only its own command's output; the same
        // buffer text serves as the failure message.
        out.reset();
        assertEquals(1, h.run("kenshi debug worldstate"), out.toString(StandardCharsets.UTF_8));
        String state = out.toString(StandardCharsets.UTF_8);
        assertTrue(state.contains("Alice") && state.contains("чанк сущностей тикает §aда"), state);
        out.reset();
        assertEquals(1, h.run("kenshi debug terrain"), out.toString(StandardCharsets.UTF_8));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("РАСХОЖДЕНИЙ 0"), out.toString(StandardCharsets.UTF_8));
    }
}
