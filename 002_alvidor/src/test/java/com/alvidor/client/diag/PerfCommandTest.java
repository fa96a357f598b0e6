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

/** Job 105: the client command "kenshi perf on" starts the frame profiler, whose one-second window
 *  yields a snapshot with the measured slots; "kenshi perf off" stops it and drops the data. */
class PerfCommandTest {

    @Test
    void perfCommandMeasuresFrames() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        buf.reset();

        assertEquals(1, client.run("kenshi perf on"));
        assertTrue(FrameProfiler.isOn());
        frame();
        Thread.sleep(1050);
        frame();
        FrameProfiler.Snapshot s = FrameProfiler.snapshot();
        assertNotNull(s);
        assertTrue(s.entries().stream().anyMatch(e -> e.name().equals("probe")), s.toString());

        client.run("kenshi perf off");
        assertFalse(FrameProfiler.isOn());
        assertNull(FrameProfiler.snapshot());
        assertEquals(2, buf.toString(StandardCharsets.UTF_8).lines().count());
    }

    private static void frame() {
        FrameProfiler.onRenderTickStart(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 0f));
        FrameProfiler.end("probe", FrameProfiler.begin());
        FrameProfiler.onRenderTickEnd(new TickEvent.RenderTickEvent(TickEvent.Phase.END, 0f));
    }
}
