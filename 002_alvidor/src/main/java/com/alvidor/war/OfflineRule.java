package com.alvidor.war;

import com.alvidor.factions.FallenCityData;
import com.alvidor.factions.PlayerFactionData;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * The offline gate, in one place. NPC campaigns march on a player only once the player, or a
 * member of the player's faction, has been online for {@link #SETTLED_TICKS}. Ghosts of fallen
 * cities are always fair game.
 */
public final class OfflineRule {

	/** Online time, in game ticks, a target must have before NPCs may march on it. */
	public static final long SETTLED_TICKS = 6000;

	private OfflineRule() {}

	/** May an NPC campaign march on this name, as that name stands at this moment? */
	public static boolean npcMayMarchOn(ServerLevel level, UUID targetPlayer) {
		// a ghost is always a valid target
		if (FallenCityData.get(level).isGhost(targetPlayer)) return true;
		// Ghosts bypass the online-time requirement entirely.
		return longestOnline(level, targetPlayer) >= SETTLED_TICKS;
	}

	/** May a player column head out after this name? - true once they were seen at all. */
	public static boolean playerMayMarchOn(ServerLevel level, UUID targetPlayer) {
		// True whenever at least one faction member is online right now, even for zero ticks.
		return longestOnline(level, targetPlayer) >= 0;
	}

	/**
	 * The longest current online time, in game ticks, across the player's faction leader and
	 * members; -1 when none of them is online.
	 */
	static long longestOnline(ServerLevel level, UUID player) {
		CampaignData data = CampaignData.get(level);
		PlayerFactionData pf = PlayerFactionData.get(level);
		// Resolving to the leader means any online member of the target's faction counts.
		UUID leader = pf.leaderOf(player);
		long now = level.m_46467_();
		// longest across the leader and all members
		long best = -1;
		best = Math.max(best, since(data, leader, now));
		// If membersOf includes the leader, the second count is harmless under max.
		for (UUID m : pf.membersOf(leader)) best = Math.max(best, since(data, m, now));
		return best;
	}

	private static long since(CampaignData data, UUID player, long now) {
		Long at = data.onlineSince(player);
		// A missing entry gives -1. A start time ahead of now is clamped to 0. Online since 5000
		// at now=12000 gives 7000, which passes the 6000 gate.
		return at == null ? -1 : Math.max(0, now - at);
	}
}
