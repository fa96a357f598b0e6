package com.alvidor.territory;

import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Ступень поселения: определяется числом людей в отрядах владельца.
 * Считается от текущего состава, не хранится.
 */
public enum SettlementTier {

	CAMP("Лагерь"),
	OUTPOST("Аванпост"),
	SETTLEMENT("Поселение");

	public final String displayName;

	SettlementTier(String displayName) { this.displayName = displayName; }

	// пороги (число людей)
	public static final int OUTPOST_FROM = 6;
	public static final int SETTLEMENT_FROM = 16;

	public static SettlementTier of(int people) {
		if (people >= SETTLEMENT_FROM) return SETTLEMENT;
		if (people >= OUTPOST_FROM) return OUTPOST;
		return CAMP;
	}

	/** людей до следующей ступени (до потолка — ноль) */
	public int toNext(int people) {
		return switch (this) {
			// For example, 4 people in a camp gives 2.
			case CAMP -> Math.max(0, OUTPOST_FROM - people);
			case OUTPOST -> Math.max(0, SETTLEMENT_FROM - people);
			case SETTLEMENT -> 0;
		};
	}

	/**
	 * Лагерь — не цель для нападения.
	 */
	public boolean worthAttacking() {
		return this != CAMP;
	}

	/** осадные машины — только против поселения */
	public boolean bringsSiegeEngines() {
		return this == SETTLEMENT;
	}

	/**
	 * Число воинов в рейде.
	 */
	public int raidTroops(int people) {
		return switch (this) {
			case CAMP -> 0;
			// 6 to 14 troops. For example, 10 people gives 6 + 4 = 10.
			case OUTPOST -> 6 + Math.min(8, Math.max(0, people - OUTPOST_FROM));
			// Clamped to 14..30. For example, 16 people gives 16 and 40 gives 30.
			case SETTLEMENT -> Math.min(30, Math.max(14, people));
		};
	}

	// люди = сумма участников всех отрядов владельца
	public static int peopleOf(ServerLevel level, UUID owner) {
		int members = 0;
		for (Squad s : PlayerSquadData.get(level).getSquads(owner)) {
			// Sums member counts across every squad of the owner, whatever the category.
			members += s.getMembers().size();
		}
		return members;
	}

	public static SettlementTier ofPlayer(ServerLevel level, UUID owner) {
		return of(peopleOf(level, owner));
	}
}
