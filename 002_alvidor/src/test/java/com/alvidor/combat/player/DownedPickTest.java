package com.alvidor.combat.player;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;

import org.junit.jupiter.api.Test;

/** Player body, pick radius: a knocked-out player's box is picked 0.35 wider (EntityPickRadiusMixin), so a look that passes 0.3 beside her finds her and the carry key lifts her. */
class DownedPickTest {

    @Test
    void aLookBesideADownedPlayerPicksHer() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        String out = TestHost.lines(client, buf, "fill -5 -65 -5 5 -65 5 minecraft:stone", "tp Player 1.1 -64 0.5", "join Bo", "op Bo",
                "tp Bo 0.5 -64 2.5", "as Bo kenshi debug player ko", "look 1.1 -63.8 2.5", "press key.alvidor.carry");
        // Bo's box spans x 0.2 to 0.8: the look runs along x = 1.1
        assertTrue(out.contains("looking at Bo") && out.contains("alvidor.msg.carrying Bo"), out);
    }
}
