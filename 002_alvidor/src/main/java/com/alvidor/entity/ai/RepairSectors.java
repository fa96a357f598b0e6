package com.alvidor.entity.ai;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Region-worker repair claims. Builders can't all work the same wall, so each claims a short-lived
 * lease on a city + sector cell and works only blocks in sectors it has claimed. Leases expire so an
 * abandoned claim frees itself; a sector nobody holds is up for grabs.
 */
public final class RepairSectors {
    /** Repair claim granularity: a sector is SECTOR x SECTOR blocks. */
    public static final int SECTOR = 16;
    /**
     * At 20 ticks per second, 200 ticks is about 10 seconds.
     */
    private static final int LEASE_TICKS = 200; // ~10s

    private RepairSectors() {}

    private record Lease(UUID holder, long expires) {}
    /** (city, sectorX, sectorZ) -> current lease. */
    private static final Map<Long, Lease> LEASES = new ConcurrentHashMap<>();

    /** Frees every repair claim. */
    public static void clearAll() {
        LEASES.clear();
    }

    /**
     * floorDiv rounds toward negative infinity: x = 15 gives 0, x = 16 gives 1, x = -1 gives -1.
     */
    public static int sectorX(int x) { return Math.floorDiv(x, SECTOR); }
    public static int sectorZ(int z) { return Math.floorDiv(z, SECTOR); }

    /**
     * sz is masked to 32 bits so a negative sz doesn't sign-extend over the bits holding sx.
     */
    private static long key(long cityLong, int sx, int sz) { return cityLong * 0x9E3779B97F4A7C15L ^ (((long) sx << 32) ^ (sz & 0xFFFFFFFFL)); }

    /** Try to claim (or renew) a sector. True if {@code who} may work it; false if another holds a live lease. */
    public static boolean claim(long cityLong, int sx, int sz, UUID who, long now) {
        long k = key(cityLong, sx, sz);
        Lease cur = LEASES.get(k);
        // A live lease held by someone else blocks the claim. The holder's own lease, or an
        // expired one, is overwritten.
        if (cur != null && !cur.holder().equals(who) && now < cur.expires()) return false; // taken
        // Each successful claim pushes expiry to now + 200, so a worker must keep claiming to keep
        // the sector.
        LEASES.put(k, new Lease(who, now + LEASE_TICKS));
        return true;
    }

    /** True if no live lease blocks {@code who} from the sector. */
    public static boolean available(long cityLong, int sx, int sz, UUID who, long now) {
        Lease cur = LEASES.get(key(cityLong, sx, sz));
        return cur == null || cur.holder().equals(who) || now >= cur.expires();
    }

    /** Release a sector this worker holds. */
    public static void release(long cityLong, int sx, int sz, UUID who) {
        // Returning null from computeIfPresent removes the entry, and only when who holds it.
        // Another holder's lease, live or expired, stays.
        LEASES.computeIfPresent(key(cityLong, sx, sz), (kk, cur) -> cur.holder().equals(who) ? null : cur);
    }
}
