package com.alvidor.entity.ai.sapper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-target lock. Whichever sapper first grabs a target becomes its
 * "digger"; other sappers are refused until the claim expires or is released.
 *
 * <p>Claims are TTL'd so a sapper that stops refreshing its claim doesn't
 * permanently lock the target. Claiming again refreshes the claim; a claim
 * that is not refreshed lapses after {@link #TTL} ticks.
 */
public final class SapperClaims {
	private SapperClaims() {
	}

	/**
	 * Expiry is inclusive: a claim made at tick 100 is held through 160 and free at 161.
	 */
	private static final long TTL = 60L; // ~3 sec at 20 TPS

	private record Claim(UUID sapper, long until) {
	}

	private static final Map<UUID, Claim> BY_TARGET = new ConcurrentHashMap<>();

	public static void clearAll() {
		BY_TARGET.clear();
	}

	/** Try to claim. Returns true on success, false if another sapper has it. */
	public static boolean claim(UUID target, UUID sapper, long now) {
		Claim c = BY_TARGET.get(target);
		// The holder can always claim again to refresh. An expired claim is overwritten by anyone.
		if (c != null && c.until >= now && !c.sapper.equals(sapper)) return false;
		BY_TARGET.put(target, new Claim(sapper, now + TTL));
		return true;
	}

	/** Drop the claim if {@code sapper} held it. No-op otherwise. */
	public static void release(UUID target, UUID sapper) {
		// Returning null removes the entry; another sapper's claim is kept.
		BY_TARGET.computeIfPresent(target, (k, c) -> c.sapper.equals(sapper) ? null : c);
	}

	/** True if some sapper is currently digging this target. */
	public static boolean anyDigging(UUID target, long now) {
		Claim c = BY_TARGET.get(target);
		// This counts the caller's own claim too. Expired entries stay until overwritten, released
		// or cleared.
		return c != null && c.until >= now;
	}

	/** True if a sapper OTHER than {@code asking} is digging this target. */
	public static boolean someoneElseDigging(UUID target, UUID asking, long now) {
		Claim c = BY_TARGET.get(target);
		return c != null && c.until >= now && !c.sapper.equals(asking);
	}
}
