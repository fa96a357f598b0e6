package com.alvidor.work;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Station claims: a worker that goes to a station claims it so that others don't take it.
 *  An expiring map: the claim is released explicitly, and the TTL is a failsafe. */
public final class StationClaims {
    private StationClaims() {}

    private record Claim(UUID holder, long until) {}

    /** Claim lifetime in game ticks — a failsafe in case the claim was not released. */
    private static final long TTL = 400L;

    private static final Map<BlockPos, Claim> CLAIMS = new ConcurrentHashMap<>();

    /** Reset of all claims. */
    public static void clearAll() { CLAIMS.clear(); }

    /** Claim `pos` on behalf of `mob`. true — success (until now + TTL); false — claimed by someone else
     *  and the claim has not expired. Re-claiming one's own station (extending the TTL) always succeeds. */
    public static boolean tryClaim(ServerLevel level, BlockPos pos, UUID mob) {
        long now = level.m_46467_();
        BlockPos key = pos.m_7949_();
        Claim cur = CLAIMS.get(key);
        // Take if it is free/expired/my own.
        if (cur != null && cur.until() > now && !cur.holder().equals(mob)) return false;
        // A mob re-claiming its own station overwrites its entry, so the expiry moves to now +
        // 400.
        CLAIMS.put(key, new Claim(mob, now + TTL));
        return true;
    }

    /** Is the station free (not claimed at all, or expired, or my own) — without taking it. */
    public static boolean isFree(ServerLevel level, BlockPos pos, UUID mob) {
        Claim cur = CLAIMS.get(pos);
        return cur == null || cur.until() <= level.m_46467_() || cur.holder().equals(mob);
    }

    /** Release `pos`, but only if it is held by `mob`. */
    public static void release(BlockPos pos, UUID mob) {
        // Returning null from computeIfPresent removes the entry. A claim held by another mob
        // stays unchanged.
        CLAIMS.computeIfPresent(pos, (p, c) -> c.holder().equals(mob) ? null : c);
    }

    /** Unconditional release of `pos`. */
    public static void releaseAt(BlockPos pos) {
        CLAIMS.remove(pos);
    }

    /** Release everything held by `mob`. */
    public static void releaseAll(UUID mob) {
        // Drops every claim of mob, whether expired or not.
        CLAIMS.values().removeIf(c -> c.holder().equals(mob));
    }
}
