package com.alvidor.client.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import org.junit.jupiter.api.Test;

/** The shoulder swap key moves the shoulder camera to the other side only in the view from behind (the game's view key, F5, reaches it); from the eyes it does nothing. */
class ShoulderCameraTest {
    @Test
    void theShoulderSwapActsInTheViewFromBehind() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        client.console(new BufferedReader(new StringReader("press key.alvidor.shoulder_swap")));
        assertEquals(1, side());
        client.console(new BufferedReader(new StringReader("press key.togglePerspective\npress key.alvidor.shoulder_swap")));
        assertEquals(-1, side());
        assertFalse(buf.toString(StandardCharsets.UTF_8).contains("failed:"));
    }

    private static int side() throws Exception {
        var f = ShoulderCamera.class.getDeclaredField("side");
        f.setAccessible(true);
        return f.getInt(null);
    }
}
