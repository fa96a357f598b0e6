package com.alvidor.diag.prof;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Time spent in Forge event listeners, per event class. HIGHEST opens a
 * span and LOWEST closes it, so the wall time spent in that class's listeners
 * is the gross delta between the two and the total excludes time spent in
 * nested events a listener happened to fire.
 *
 * Dispatch is strictly nested on the calling thread, so a stack matched by
 * event identity is sufficient. Only the server thread is measured; an end
 * seen on any other thread leaves the stack alone.
 */
final class EventCost {

    private static boolean registered;

    private EventCost() {
    }

    private static final int MAX = 64;
    private static final Event[] EV = new Event[MAX];
    private static final long[] T0 = new long[MAX];
    private static final long[] CHILD = new long[MAX];
    private static int depth;

    static final Object2LongOpenHashMap<Class<?>> NS = new Object2LongOpenHashMap<>();
    static final Object2LongOpenHashMap<Class<?>> N = new Object2LongOpenHashMap<>();

    static void ensureRegistered() {
        if (registered) {
            return;
        }
        registered = true;
        // Both listeners also receive cancelled events (the true argument), so an end still pairs
        // with its begin when a listener cancels.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, Event.class, EventCost::begin);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, Event.class, EventCost::end);
    }

    private static void begin(Event e) {
        Session s = Prof.session();
        // Spans open only on the server thread and only while detail sampling is on. Ends are
        // still matched by identity afterwards.
        if (s == null || Thread.currentThread() != s.mainThread || !s.loop.detailNow()) {
            return;
        }
        // Frames beyond MAX still raise depth so ends stay paired, but they store nothing and are
        // never timed.
        if (depth < MAX) {
            EV[depth] = e;
            T0[depth] = System.nanoTime();
            CHILD[depth] = 0;
        }
        depth++;
    }

    private static void end(Event e) {
        if (depth == 0) {
            return;
        }
        Session s = Prof.session();
        if (s == null || Thread.currentThread() != s.mainThread) {
            // An end on another thread belongs to no span here; the server thread's stay open.
            return;
        }
        // Searches downward from the top stored frame. Frames above the match never got their end
        // and are discarded by depth = d below.
        int d = Math.min(depth, MAX) - 1;
        while (d >= 0 && EV[d] != e) {
            d--;
        }
        // The matching HIGHEST fell outside the detail window or beyond MAX.
        if (d < 0) {
            return;
        }
        long dur = System.nanoTime() - T0[d];
        Class<?> c = e.getClass();
        // Self time is gross minus nested spans. Example: an outer span of 5 ms with a 3 ms nested
        // event records 2 ms.
        NS.addTo(c, Math.max(0, dur - CHILD[d]));
        N.addTo(c, 1);
        if (d > 0) {
            // The parent is charged this span's full gross time, not just its self time.
            CHILD[d - 1] += dur;
        }
        EV[d] = null;
        depth = d;
    }

    /** Resets the nesting stack and the collected totals. */
    static void clear() {
        for (int i = 0; i < MAX; i++) {
            EV[i] = null;
        }
        depth = 0;
        NS.clear();
        N.clear();
    }
}
