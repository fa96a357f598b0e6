package com.alvidor.client.diag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import host.Main;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

/** Job 105: the client command "kenshi perf on" starts the frame profiler, whose one-second window
 *  yields a snapshot with the measured slots; "kenshi perf off" stops it and drops the data. */
class PerfCommandTest {

    @Test
    void perfCommandMeasuresFrames() throws Exception {
        System.setProperty("alvidor.dist", "client");
        new Main(new PrintStream(new ByteArrayOutputStream()), true).load();
        new Minecraft();
        RegisterClientCommandsEvent reg = new RegisterClientCommandsEvent();
        MinecraftForge.EVENT_BUS.post(reg);
        List<String> said = new ArrayList<>();
        CommandSourceStack src = new CommandSourceStack(4, said::add);

        assertEquals(1, reg.getDispatcher().execute("kenshi perf on", src));
        assertTrue(FrameProfiler.isOn());
        frame();
        Thread.sleep(1050);
        frame();
        FrameProfiler.Snapshot s = FrameProfiler.snapshot();
        assertNotNull(s);
        assertTrue(s.entries().stream().anyMatch(e -> e.name().equals("probe")), s.toString());

        reg.getDispatcher().execute("kenshi perf off", src);
        assertFalse(FrameProfiler.isOn());
        assertNull(FrameProfiler.snapshot());
        assertEquals(2, said.size());
    }

    private static void frame() {
        FrameProfiler.onRenderTickStart(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 0f));
        FrameProfiler.end("probe", FrameProfiler.begin());
        FrameProfiler.onRenderTickEnd(new TickEvent.RenderTickEvent(TickEvent.Phase.END, 0f));
    }
}
