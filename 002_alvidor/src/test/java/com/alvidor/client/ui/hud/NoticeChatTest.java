package com.alvidor.client.ui.hud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import org.junit.jupiter.api.Test;

/** HUD notifications: the game's chat takes the mod's notices too, so the server's notice that the player's
 *  beacon fell shows in her chat beside its toast. */
class NoticeChatTest {
    @Test
    void theFallenBeaconsNoticeShowsInTheChat() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        String out = TestHost.lines(client, buf, "fill -5 -65 -5 5 -65 5 minecraft:stone", "give Player alvidor:city_beacon",
                "use Player 0 -65 0", "hit Player 0 -64 0");
        assertTrue(out.contains("[chat] [alvidor.tag.base] alvidor.msg.beacon.destroyed"), out);
    }
}
