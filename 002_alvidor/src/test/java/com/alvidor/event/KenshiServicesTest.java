/*
 * Holds three tests. One runs the bench command on the Kenshi host and parses the printed report
 * line. The other two call KenshiService.tick directly with a null server and chosen tick numbers.
 * Those direct calls pin down the timing rules: a throwing service is muted for a stretch, and an
 * over-budget slow service is deferred for a bounded number of ticks while a one-tick service is
 * not.
 */
package com.alvidor.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import com.alvidor.TestHost;
import host.Main;
import org.junit.jupiter.api.Test;

/** The service pipeline runs timed services each server tick (those kept for Kenshi levels in the Kenshi world, as the bench lists them) and isolates a failing one. */
class KenshiServicesTest {

    @Test
    void theBenchListsTheKenshiWorldsServicesWithTheirTime() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main h = TestHost.kenshi(out);
        TestHost.enterAtTheHub(h, "Alice");
        assertEquals(1, h.run("kenshi debug bench measure 10 kenshi"));
        for (int i = 0; i < 210; i++) h.tick();
        // The report is found in everything the host wrote to out, matched by its fixed header
        // text. orElseThrow fails the test if that line never appeared.
        String report = out.toString(StandardCharsets.UTF_8).lines().filter(l -> l.contains("[bench] kenshi | директора по именам")).findFirst().orElseThrow();
        // The regex passes if any one listed service name is followed by a number and the per-tick
        // unit; it does not require all of them.
        assertTrue(report.matches(".*\\b(spawn-director|wildlife|city-guards|bandit-camps|city-structure|city-citizens|medevac|law-witnesses|beacon-applications|city-defense|unique-recruits|hud-info|settlement-threat-npc|goro-voblya|kirigiri-isle) [0-9.]+/тик.*"), report);
    }

    @Test
    void aFailingServiceIsMutedThenResumes() {
        AtomicInteger runs = new AtomicInteger();
        KenshiService s = KenshiService.server("boom", 1, srv -> { runs.incrementAndGet(); throw new IllegalStateException(); });
        s.tick(null, 0, false);
        s.tick(null, 1, false);
        // Ticks 1 and 599 fall inside the mute after the failure at tick 0, so the run count stays
        // 1. Tick 600 is the first tick that runs the service again.
        s.tick(null, 599, false);
        assertEquals(1, runs.get());
        s.tick(null, 600, false);
        assertEquals(2, runs.get());
    }

    @Test
    void overBudgetDefersASlowServiceForAtMostAQuarterInterval() {
        AtomicInteger runs = new AtomicInteger();
        KenshiService s = KenshiService.server("slow", 20, srv -> runs.incrementAndGet());
        int t = 0;
        while (t < 20 && !s.tick(null, t, true)) t++;
        // Here tick returning true means the run was put off. Some tick below 20 must have done so
        // under the over-budget flag.
        assertTrue(t < 20, "never deferred");
        // A quarter of the interval 20 is 5, so ticks t to t+4 all stay deferred and nothing runs.
        // At t+5 the service runs even though the budget flag is still set.
        for (int k = 1; k < 5; k++) assertTrue(s.tick(null, t + k, true));
        assertEquals(0, runs.get());
        assertFalse(s.tick(null, t + 5, true));
        assertEquals(1, runs.get());
        KenshiService fast = KenshiService.server("fast", 1, srv -> runs.incrementAndGet());
        // The one-tick service runs at once under the same over-budget flag, with no deferral.
        assertFalse(fast.tick(null, 7, true));
        assertEquals(2, runs.get());
    }
}
