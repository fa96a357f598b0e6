package com.alvidor.territory;

import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Стадия владения по числу людей во всех его отрядах: лагерь, аванпост
 * или поселение. От стадии зависят привлекательность для налётов и их размер.
 */
public enum SettlementTier {
	CAMP("Лагерь"),
	OUTPOST("Аванпост"),
	SETTLEMENT("Поселение");

	/** Название стадии для показа. */
	public final String displayName;
	public final static int OUTPOST_FROM = 6;
	public final static int SETTLEMENT_FROM = 16;
	/** Предел размера налёта на поселение. */
	public final static int RAID_CAP = 40;

	SettlementTier(String displayName) { this.displayName = displayName; }

	/**
	 * Ranges: 0-5 is CAMP, 6-15 is OUTPOST, 16 and up is SETTLEMENT.
	 */
	public static SettlementTier of(int people) {
		if (people >= SETTLEMENT_FROM) return SETTLEMENT;
		if (people >= OUTPOST_FROM) return OUTPOST;
		return CAMP;
	}

	/** Сколько людей до следующей стадии (0 — уже на вершине). */
	public int toNext(int people) {
		return switch (this) {
			// Example: a camp of 4 needs 2 more. The result never goes negative.
			case CAMP -> Math.max(0, OUTPOST_FROM - people);
			case OUTPOST -> Math.max(0, SETTLEMENT_FROM - people);
			case SETTLEMENT -> 0;
		};
	}

	/** Лагерь на налёт не тянет. */
	public boolean worthAttacking() {
		return this != CAMP;
	}

	/** Осадные машины тянут только на поселение. */
	public boolean bringsSiegeEngines() {
		return this == SETTLEMENT;
	}

	/** Размер налёта: на аванпост — от 6 до 14, на поселение — по числу людей,
	 *  от 14 до {@link #RAID_CAP}. */
	public int raidTroops(int people) {
		return switch (this) {
			case CAMP -> 0;
			// The outpost count grows one per person above 6 and is capped at 14. For example, 6
			// people give 6, 10 give 10, and 15 give 14.
			case OUTPOST -> 6 + Math.min(8, Math.max(0, people - OUTPOST_FROM));
			// The minimum of 14 only applies when people is below 14. For example, 50 people are
			// capped at 40.
			case SETTLEMENT -> Math.min(RAID_CAP, Math.max(14, people));
		};
	}

	/** Сумма {@link Squad#headcount()} по всем отрядам владельца. */
	public static int headcountOf(ServerLevel level, UUID owner) {
		int n = 0;
		for (Squad s : PlayerSquadData.get(level).getSquads(owner)) n += s.headcount();
		return n;
	}

	/** Число членов во всех отрядах владельца. */
	public static int peopleOf(ServerLevel level, UUID owner) {
		int members = 0;
		for (Squad s : PlayerSquadData.get(level).getSquads(owner)) members += s.getMembers().size();
		return members;
	}

	public static SettlementTier ofPlayer(ServerLevel level, UUID owner) {
		// The tier counts squad members through peopleOf, not headcountOf.
		return of(peopleOf(level, owner));
	}
}
