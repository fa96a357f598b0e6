/*
 * Shares one Kenshi-world host, its output collected in OUT, across both tests. start() deletes
 * any kenshi_map.* files in the server directory, then Alice's entry at The Hub starts the export.
 * One test ticks until kenshi_map.ver appears and checks the .png and .json beside it. The other
 * ticks and parses mspt from the soak report.
 */
package com.alvidor.diag;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alvidor.TestHost;
import host.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** In the Kenshi world the server runs, so the map export a login starts writes its files; the soak
 *  report reads the server's average tick time. */
class ServerStateTest {
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static Main host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.kenshi(OUT);
        // Deleting first means any map file found later was written by this run.
        for (File f : host.server().m_129843_(null).toFile().listFiles((d, n) -> n.startsWith("kenshi_map."))) f.delete();  // a run before wrote them
        TestHost.enterAtTheHub(host, "Alice");
    }

    @Test
    void theMapExportStartedAtLoginWritesItsFiles() throws Exception {
        File dir = host.server().m_129843_(null).toFile(), ver = new File(dir, "kenshi_map.ver");
        // Ticks with a 50 ms pause until the .ver file exists, giving up after 300_000 ms (five
        // minutes).
        for (long end = System.currentTimeMillis() + 300_000; System.currentTimeMillis() < end && !ver.exists(); ) {
            host.tick();
            Thread.sleep(50);
        }
        // Checks all three files together, so a partly written export fails.
        assertTrue(ver.exists() && new File(dir, "kenshi_map.png").exists() && new File(dir, "kenshi_map.json").exists(), "the map files are written");
    }

    @Test
    void theSoakReportShowsATickTime() {
        // Twenty ticks give the server tick times to average before the report is read.
        for (int i = 0; i < 20; i++) host.tick();
        host.run("kenshi debug soak report");
        Matcher m = Pattern.compile("mspt=([0-9.,]+)").matcher(OUT.toString(StandardCharsets.UTF_8));
        // A decimal comma is turned into a point so the number parses under either locale.
        assertTrue(m.find() && Double.parseDouble(m.group(1).replace(',', '.')) > 0, "a tick time above 0");
    }
}
