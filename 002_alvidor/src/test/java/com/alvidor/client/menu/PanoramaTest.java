package com.alvidor.client.menu;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import org.junit.jupiter.api.Test;

/** Under the client, /panorama finds the single player's own server and goes past its check (the capture then needs the window's native library, which does not load here). */
class PanoramaTest {

    @Test
    void panoramaFindsTheSinglePlayersServer() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        client.console(new BufferedReader(new StringReader("panorama")));
        String out = buf.toString(StandardCharsets.UTF_8);
        assertFalse(out.contains("\u043d\u0443\u0436\u043d\u0430 \u043e\u0434\u0438\u043d\u043e\u0447\u043d\u0430\u044f \u0438\u0433\u0440\u0430"), out); // "needs single player"
    }
}
