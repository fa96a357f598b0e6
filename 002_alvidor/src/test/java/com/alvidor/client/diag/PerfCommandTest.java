package com.alvidor.client.diag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

/** Job 105: the client command "kenshi perf on" starts the frame profiler, which times the client's frames (between
 *  the render tick's START and END) and the HUD's overlays in them; its one-second window yields a snapshot with the
 *  measured slots; "kenshi perf off" stops it and drops the data. */
class PerfCommandTest {

    @Test
    void perfCommandMeasuresFrames() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        buf.reset();

        assertEquals(1, client.run("kenshi perf on"));
        assertTrue(FrameProfiler.isOn());
        long deadline = System.currentTimeMillis() + 60_000;
        while (FrameProfiler.snapshot() == null && System.currentTimeMillis() < deadline) client.tick(); // each tick ends with a frame
        FrameProfiler.Snapshot s = FrameProfiler.snapshot();
        assertNotNull(s);
        assertTrue(s.fps() > 0 && s.entries().stream().anyMatch(e -> e.name().startsWith("HUD:")), s.toString()); // the HUD's overlays, timed

        client.run("kenshi perf off");
        assertFalse(FrameProfiler.isOn());
        assertNull(FrameProfiler.snapshot());
        assertEquals(2, buf.toString(StandardCharsets.UTF_8).lines().count());
    }
}
