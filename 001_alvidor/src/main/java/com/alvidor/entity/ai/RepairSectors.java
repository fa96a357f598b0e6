package com.alvidor.entity.ai;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

public final class RepairSectors {
    public static final int SECTOR = 16;
    private static final int LEASE_TICKS = 200;
    private RepairSectors() {}

    private record Lease(UUID holder, long expires) {}
    private static final Map<Long, Lease> LEASES = new ConcurrentHashMap<>();

    public static void clearAll() { LEASES.clear(); }

    /**
     * floorDiv keeps negative coordinates in their own sector: x = -1 and x = -16 give sector -1,
     * x = -17 gives -2.
     */
    public static int sectorX(int x) { return Math.floorDiv(x, SECTOR); }
    public static int sectorZ(int z) { return Math.floorDiv(z, SECTOR); }
    public static boolean sameSector(BlockPos pos, int sx, int sz) {
        return sectorX(pos.m_123341_()) == sx && sectorZ(pos.m_123343_()) == sz;
    }

    /** Mixes the city and sector coordinates into one lease key. */
    private static long key(long cityLong, int sx, int sz) {
        // The mask keeps a negative sz from sign-extending over the sx bits.
        return cityLong * 0x9E3779B97F4A7C15L ^ ((long) sx << 32 ^ (sz & 0xFFFFFFFFL));
    }

    /** Claims or renews this city sector's lease for {@link #LEASE_TICKS}; false while another holder's lease is live. */
    public static boolean claim(long cityLong, int sx, int sz, UUID who, long now) {
        long k = key(cityLong, sx, sz);
        Lease cur = LEASES.get(k);
        // Another holder's lease blocks until now reaches expires; from then on it can be taken
        // over.
        if (cur != null && !cur.holder().equals(who) && now < cur.expires()) return false;
        // Claiming also renews: the holder's own lease is pushed to now + 200.
        LEASES.put(k, new Lease(who, now + LEASE_TICKS));
        return true;
    }

    /** Whether {@code who} may take this sector: no lease, its own lease, or an expired one. */
    public static boolean available(long cityLong, int sx, int sz, UUID who, long now) {
        Lease cur = LEASES.get(key(cityLong, sx, sz));
        // Example: claimed at tick 1000, the lease expires at 1200 and is open to others from tick
        // 1200 on.
        return cur == null || cur.holder().equals(who) || now >= cur.expires();
    }

    /** Releases only this holder's lease (another mob's live claim is untouched). */
    public static void release(long cityLong, int sx, int sz, UUID who) {
        // Returning null from computeIfPresent removes the entry.
        LEASES.computeIfPresent(key(cityLong, sx, sz), (k, l) -> l.holder().equals(who) ? null : l);
    }
}
