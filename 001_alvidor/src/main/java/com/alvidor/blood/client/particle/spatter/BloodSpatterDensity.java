package com.alvidor.blood.client.particle.spatter;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

/**
 * Caps how many live splats a single grid cell on one face can hold. Each cell keeps
 * the expiry times of its live splats; a claim is refused once the cell is full.
 */
public final class BloodSpatterDensity {

    /**
     * Positions are bucketed per half block. For example, x = 3.7 gives cell 7 and x = -0.2 gives
     * cell -1.
     */
    private static final double CELL = 0.5;       // grid cell size
    private static final int MAX_PER_CELL = 2;    // live splats one cell keeps

    private static final int SWEEP_EVERY = 512;   // expired-entry sweep cadence, in `claim` calls

    private BloodSpatterDensity() {}

    /**
     * This static state is shared by every caller, and reset() is the only thing that clears it.
     */
    private static final Long2ObjectMap<LongArrayList> CELLS = new Long2ObjectOpenHashMap<>();
    private static int sinceSweep = 0;

    /**
     * Take (and count against the cell) a splat slot on {@code face} for a hit at the given
     * position, valid for {@code lifetime} from {@code now}. Returns false if the cell
     * already holds a full budget, in which case the caller should draw nothing.
     */
    public static boolean claim(double x, double y, double z, int face, long now, int lifetime) {
        final long key = key(x, y, z, face);

        LongArrayList live = CELLS.get(key);
        if (live == null) {
            live = new LongArrayList(MAX_PER_CELL);
            CELLS.put(key, live);
        } else {
            // Expired slots are dropped before counting, so a slot frees once now reaches its
            // stored expiry.
            live.removeIf(exp -> exp <= now);
        }

        // Every 512th claim sweeps all cells, so cells that are never hit again do not stay in the
        // map.
        if (++sinceSweep >= SWEEP_EVERY) {
            sweep(now);
            sinceSweep = 0;
            // the sweep may have dropped this cell while it was empty
            CELLS.put(key, live);
        }

        if (live.size() >= MAX_PER_CELL)
            return false;
        // The stored value is the expiry, not the start time. For example, now 100 with lifetime
        // 40 holds the slot until now reaches 140.
        live.add(now + lifetime);
        return true;
    }

    /** Wipe every tracked cell. */
    public static void reset() {
        CELLS.clear();
        sinceSweep = 0;
    }

    /** Drop every entry that has run out, discarding cells left empty. */
    private static void sweep(long now) {
        final ObjectIterator<Long2ObjectMap.Entry<LongArrayList>> iterator = CELLS.long2ObjectEntrySet().iterator();
        while (iterator.hasNext()) {
            final Long2ObjectMap.Entry<LongArrayList> e = iterator.next();
            e.getValue().removeIf(exp -> exp <= now);
            if (e.getValue().isEmpty())
                iterator.remove();
        }
    }

    private static long key(double x, double y, double z, int face) {
        final long cx = (long) Math.floor(x / CELL);
        final long cy = (long) Math.floor(y / CELL);
        final long cz = (long) Math.floor(z / CELL);
        // x and z get 21 bits each, y gets 19 and face gets 3, with no overlap. Cells 2^21 apart
        // on x or z share a key, and face must be in 0..7.
        return ((cx & 0x1FFFFFL) << 43) ^ ((cz & 0x1FFFFFL) << 22) ^ ((cy & 0x7FFFFL) << 3) ^ (face & 7);
    }
}
