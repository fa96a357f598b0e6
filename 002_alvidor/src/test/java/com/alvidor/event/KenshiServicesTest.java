package com.alvidor.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import com.alvidor.TestHost;
import host.Main;
import org.junit.jupiter.api.Test;

/** Job 47: the service pipeline runs timed services each server tick and isolates a failing one. */
class KenshiServicesTest {

    @Test
    void serverTicksDriveTheRegisteredServices() throws Exception {
        Main h = TestHost.server(3);
        KenshiServices.resetSpent();
        for (int i = 0; i < 120; i++) h.tick();
        AtomicLong spent = new AtomicLong();
        KenshiServices.forEachSpent((n, ns) -> spent.addAndGet(ns));
        assertTrue(KenshiServices.names().size() > 40, KenshiServices.names().toString());
        assertTrue(spent.get() > 0, "no service ran in 120 ticks");
    }

    @Test
    void aFailingServiceIsMutedThenResumes() {
        AtomicInteger runs = new AtomicInteger();
        KenshiService s = KenshiService.server("boom", 1, srv -> { runs.incrementAndGet(); throw new IllegalStateException(); });
        s.tick(null, 0, false);
        s.tick(null, 1, false);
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
        assertTrue(t < 20, "never deferred");
        for (int k = 1; k < 5; k++) assertTrue(s.tick(null, t + k, true));
        assertEquals(0, runs.get());
        assertFalse(s.tick(null, t + 5, true));
        assertEquals(1, runs.get());
        KenshiService fast = KenshiService.server("fast", 1, srv -> runs.incrementAndGet());
        assertFalse(fast.tick(null, 7, true));
        assertEquals(2, runs.get());
    }
}
