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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client command "kenshi perf on" starts the frame profiler, which times the client's frames (between
 *  the render tick's START and END) and the HUD's overlays in them; its one-second window yields a snapshot with the
 *  measured slots; "kenshi perf off" stops it and drops the data. */
class PerfCommandTest {
    private static final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private static ClientHost client;

    /** The client, started once for the class (the host loads once in a test run). */
    @BeforeAll
    static void start() throws Exception {
        client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
    }

    @Test
    void perfCommandMeasuresFrames() throws Exception {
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

    @Test
    void perfTurnedOnAgainDoesNotCountTheTimeItWasOff() throws Exception {

        client.run("kenshi perf on");
        long deadline = System.currentTimeMillis() + 60_000;
        while (FrameProfiler.snapshot() == null && System.currentTimeMillis() < deadline) client.tick();
        assertNotNull(FrameProfiler.snapshot());
        client.run("kenshi perf off");
        long offUntil = System.currentTimeMillis() + 2_000;
        while (System.currentTimeMillis() < offUntil) client.tick(); // two seconds of play with the profiler off

        client.run("kenshi perf on");
        deadline = System.currentTimeMillis() + 60_000;
        while (FrameProfiler.snapshot() == null && System.currentTimeMillis() < deadline) client.tick();
        FrameProfiler.Snapshot s = FrameProfiler.snapshot();
        assertNotNull(s);
        assertTrue(s.frameMaxMs() < 2_000, s.toString()); // the first frame after turning it on is one frame, not the time off
        client.run("kenshi perf off");
    }
}
