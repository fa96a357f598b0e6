package com.alvidor.network.track;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

/**
 * Per-viewer far-entity book: for every suppressed entity this player has seen at least one broadcast
 * of, remember what to snapshot and when.
 */
public final class ViewerNet {
    /** One suppressed entity, as this viewer knows it. */
    static final class Entry {
        final Entity e;
        final NetTracker.Tracked se;
        /** Pending snapshot fields (NetTracker.POS|HEAD|MOTION bits). */
        int stale;
        /** Server tick of the last delivered snapshot. */
        int lastSent;
        /** Set by flush() for the per-tick priority sort (waited / interval). */
        float score;

        Entry(Entity e, NetTracker.Tracked se, int now) {
            this.e = e;
            this.se = se;
            // A new entry counts as just sent, so its first far snapshot waits a full interval.
            this.lastSent = now;
        }
    }

    private final Int2ObjectOpenHashMap<Entry> entries = new Int2ObjectOpenHashMap<>();
    /** Flush scratch: far entries due for a snapshot this tick. */
    private final ArrayList<Entry> due = new ArrayList<>();

    Entry get(int id) {
        return entries.get(id);
    }

    void forget(int id) {
        entries.remove(id);
    }

    /** Remember a freshly gated broadcast (creating the entry on first use). */
    void mark(Entity e, NetTracker.Tracked se, int kind, int now) {
        Entry en = entries.get(e.m_19879_());
        if (en == null) {
            // Entries are keyed by entity id and leave only through forget().
            entries.put(e.m_19879_(), en = new Entry(e, se, now));
        }
        // Bits accumulate, so many broadcasts of one kind between snapshots collapse into one
        // snapshot part.
        en.stale |= kind;
    }

    /** Send one snapshot to this viewer and clear the pending fields; returns the byte estimate. */
    int send(ServerPlayerConnection c, Entry en, int now) {
        final int bytes = NetTracker.sendSnapshot(c, en.e, en.se, en.stale);
        en.stale = 0;
        en.lastSent = now;
        return bytes;
    }

    /**
     * The tick flush: clear pending state of no-longer-managed entities, send near entries at once,
     * then serve due far entries by priority (waited / interval) under the byte budget.
     */
    void flush(ServerPlayer pl, int now) {
        if (entries.isEmpty()) {
            return;
        }
        due.clear();
        int dueBytes = 0;
        for (final ObjectIterator<Entry> it = entries.values().iterator(); it.hasNext(); ) {
            final Entry en = it.next();
            if (en.stale == 0) {
                continue;
            }
            if (!NetTracker.managed(en.e)) {
                // The entry itself stays in the book, with nothing pending.
                en.stale = 0; // no longer gated — nothing to snapshot
                continue;
            }
            final double dx = pl.m_20185_() - en.e.m_20185_(), dz = pl.m_20189_() - en.e.m_20189_();
            final double d2 = dx * dx + dz * dz;
            if (d2 <= NetTracker.NEAR_SQ) {
                // Near entries go out at once, outside the budget and outside spent.
                send(pl.f_8906_, en, now);
                continue;
            }
            final int interval = NetTracker.intervalFor(Math.sqrt(d2));
            final int waited = now - en.lastSent;
            if (waited < interval) {
                continue;
            }
            // 12 ticks waited on a 6-tick interval scores 2.0.
            en.score = (float) waited / interval;
            due.add(en);
            dueBytes += cost(en.stale);
        }
        if (due.isEmpty()) {
            return;
        }
        // Under budget: skip the sort. Over: most-starved first.
        if (dueBytes > NetTracker.BUDGET) {
            // Descending score: the longest overdue goes first.
            due.sort((a, b) -> Float.compare(b.score, a.score));
        }
        int spent = 0;
        for (Entry en : due) {
            // The budget is checked before each send, so the last send can pass it by one
            // snapshot. Unsent entries keep their bits and lastSent, so their score grows next
            // tick.
            if (spent >= NetTracker.BUDGET) {
                break;
            }
            spent += send(pl.f_8906_, en, now);
        }
    }

    private static int cost(int stale) {
        // 48 bytes at most, when all three bits are set.
        return ((stale & NetTracker.POS) != 0 ? NetTracker.TP_BYTES : 0)
                + ((stale & NetTracker.HEAD) != 0 ? NetTracker.HEAD_BYTES : 0)
                + ((stale & NetTracker.MOTION) != 0 ? NetTracker.MOTION_BYTES : 0);
    }
}
