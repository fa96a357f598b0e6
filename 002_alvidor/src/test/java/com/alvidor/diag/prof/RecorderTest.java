/*
 * Tests the profiler's file output in four ways. The first builds a Recorder on a temp file with
 * header and footer callbacks, closes it with no ticks run, and reads the blocks back with KcpIn.
 * Two console tests share one host through shared(), find the recording's path by matching
 * kcp-*.kcp in its output, and delete the file afterwards. The last runs host.Main as a child JVM
 * and leaves a recording open when its input ends.
 */
package com.alvidor.diag.prof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.diag.prof.kcp.Kcp;
import com.alvidor.diag.prof.kcp.KcpIn;
import com.alvidor.diag.prof.kcp.Table;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Diagnostics: the profiler's writer leaves a .kcp file with a JSON header, its table
 *  catalog and a JSON footer, all readable back with KcpIn; a recording started and stopped from the
 *  console names the game version in its header; one left open is closed, with its footer, when the program ends;
 *  an event ending on another thread leaves the server thread's open event spans to be timed. */
class RecorderTest {

    @Test
    void headerAndFooterAreJson(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("kcp-20260101-000000.kcp");
        List<String> warnings = new ArrayList<>();
        // The header callback adds side, cpus, a null previous and a one-entry mods array;
        // warnings go into the list, which must stay empty.
        Recorder rec = new Recorder(file, j -> j.kv("side", "test").kv("cpus", 4).kv("previous", (String) null)
                .key("mods").arr().val("alvidor").end(), warnings::add);
        rec.start();
        rec.close("test", j -> j.key("log").begin().kv("source", 2).end(), 5_000L);

        KcpIn in = new KcpIn(file);
        // Not truncated means the reader found the file ending where a complete recording ends.
        assertFalse(in.truncated);
        assertTrue(warnings.isEmpty(), warnings.toString());

        JsonObject head = json(in.of(Kcp.HEADER).get(0));
        assertEquals("kcp", head.get("format").getAsString());
        assertEquals(1, head.get("version").getAsInt());
        assertEquals("test", head.get("side").getAsString());
        assertEquals(4, head.get("cpus").getAsInt());
        assertTrue(head.get("previous").isJsonNull());
        assertEquals("alvidor", head.getAsJsonArray("mods").get(0).getAsString());
        JsonObject tables = head.getAsJsonObject("tables");
        // Each schema table's catalog entry is keyed by its type number as a string. It must give
        // the name and the field count, and its first field is an array whose element 1 is column
        // 0's name.
        for (Table t : Schemas.ALL) {
            JsonObject d = tables.getAsJsonObject(Integer.toString(t.type));
            assertEquals(t.name, d.get("name").getAsString());
            assertEquals(t.columns(), d.getAsJsonArray("fields").size());
            assertEquals(t.column(0), d.getAsJsonArray("fields").get(0).getAsJsonArray().get(1).getAsString());
        }

        JsonObject foot = json(in.of(Kcp.FOOTER).get(0));
        assertEquals("test", foot.get("reason").getAsString());
        // Zero ticks, because close follows start with nothing run between.
        assertEquals(0, foot.get("ticks").getAsLong());
        assertEquals(2, foot.getAsJsonObject("log").get("source").getAsInt());
    }

    /**
     * Decodes a block's payload as UTF-8 text and parses it as one JSON object.
     */
    private static JsonObject json(KcpIn.Block b) {
        return JsonParser.parseString(new String(b.payload(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static final java.io.ByteArrayOutputStream OUT = new java.io.ByteArrayOutputStream();
    private static host.Main shared;

    /** One host for the class, since a second in this JVM would register the game's entries again; its output starts empty. */
    private static host.Main shared() throws Exception {
        // Created on first use and reused; OUT is reset on every call so each test reads only its
        // own output.
        if (shared == null) shared = com.alvidor.TestHost.server(1, OUT);
        OUT.reset();
        return shared;
    }

    @Test
    void aRecordingFromTheConsoleNamesTheGameVersion() throws Exception {
        host.Main h = shared();
        java.io.ByteArrayOutputStream out = OUT;
        assertEquals(1, h.run("kenshi debug prof start"), out.toString(StandardCharsets.UTF_8));
        // Matches the first whitespace-free run ending in .kcp, which is the path the start
        // command printed.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\S*kcp-\\S*\\.kcp").matcher(out.toString(StandardCharsets.UTF_8));
        assertTrue(m.find(), out.toString(StandardCharsets.UTF_8));
        Path file = Path.of(m.group());
        try {
            for (int i = 0; i < 5; i++) h.tick();
            assertEquals(1, h.run("kenshi debug prof stop"));
            JsonObject head = json(new KcpIn(file).of(Kcp.HEADER).get(0));
            assertEquals("1.20.1", head.get("mc").getAsString());
        } finally {
            // Deleted in finally so a failed assertion leaves no recording behind.
            java.nio.file.Files.deleteIfExists(file);
        }
    }

    /**
     * Empty event types: Outer's listener posts Inner from a second thread while Outer is still
     * being handled.
     */
    static class Outer extends net.minecraftforge.eventbus.api.Event {}
    static class Inner extends net.minecraftforge.eventbus.api.Event {}

    @Test
    void anEventEndingOnAnotherThreadLeavesTheServerThreadsSpansOpen() throws Exception {
        host.Main h = shared();
        assertEquals(1, h.run("kenshi debug prof start"), OUT.toString(StandardCharsets.UTF_8));
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\S*kcp-\\S*\\.kcp").matcher(OUT.toString(StandardCharsets.UTF_8));
        assertTrue(m.find(), OUT.toString(StandardCharsets.UTF_8));
        Session s = Prof.session();
        try {
            // Wraps the server's profiler up to 8 times until detail mode is on; the assertion
            // after the loop fails if it never came on.
            for (int i = 0; i < 8 && !s.loop.detailNow(); i++) Prof.wrap(s.server, net.minecraft.util.profiling.InactiveProfiler.f_18554_);
            assertTrue(s.loop.detailNow());
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(net.minecraftforge.eventbus.api.EventPriority.NORMAL, false, Outer.class, e -> {
                Thread t = new Thread(() -> net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new Inner()));
                t.start();
                // Waits up to 60 seconds for Inner to finish, so Outer's handling ends only after
                // Inner has ended on the other thread.
                try { t.join(60_000L); } catch (InterruptedException x) { throw new RuntimeException(x); }
            });
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new Outer());
            // Outer counted exactly once shows Inner ending on another thread left Outer's span
            // open, so Outer was still timed.
            assertEquals(1L, EventCost.N.getLong(Outer.class));
        } finally {
            h.run("kenshi debug prof stop");
            java.nio.file.Files.deleteIfExists(Path.of(m.group()));
        }
    }

    @Test
    void aRecordingLeftOpenIsClosedWhenTheProgramEnds(@TempDir Path dir) throws Exception {
        // Same java and classpath as this JVM, working directory set to the temp dir, stderr
        // merged into stdout for the check below.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "host.Main").directory(dir.toFile()).redirectErrorStream(true).start();
        p.getOutputStream().write("kenshi debug prof start\n".getBytes(StandardCharsets.UTF_8));
        // Closing stdin ends the console input, so the program exits with the recording still
        // open.
        p.getOutputStream().close();
        // Reads until the child closes its output, so all of it, shutdown messages included, is
        // captured.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        assertFalse(out.contains("Exception in thread \"AlviDor-Profiler-Shutdown\""), out);
        // The recording lands under profiles in the child's working directory; exactly one footer
        // shows shutdown closed it once.
        try (var files = java.nio.file.Files.list(dir.resolve("profiles"))) {
            KcpIn in = new KcpIn(files.filter(f -> f.toString().endsWith(".kcp")).findFirst().orElseThrow());
            assertFalse(in.truncated);
            assertEquals(1, in.of(Kcp.FOOTER).size());
        }
    }
}
