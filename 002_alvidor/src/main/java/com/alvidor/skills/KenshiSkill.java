package com.alvidor.skills;

import java.util.Locale;

public enum KenshiSkill {
	// Tier 1 - Body
	TOUGHNESS, STRENGTH,
	// Tier 2 - Combat
	MELEE_ATTACK, MELEE_DEFENCE, ATHLETICS, AGILITY,
	// Engine skills
	STEALTH, THIEVERY, LOCKPICKING, ASSASSINATION,
	CROSSBOWS, PRECISION_SHOOTING, FIELD_MEDIC, LABOURING, PERCEPTION,
	ROBOTICS,
	// Specialized melee branches
	MARTIAL_ARTS, KATANAS, SABRES, HACKERS, POLEARMS, BLUNT_WEAPONS, HEAVY_WEAPONS,
	TURRETS, WEAPON_SMITHING, ARMOUR_SMITHING, ENGINEERING, COOKING, RIDING;

	/**
	 * This is computed once, so per-skill arrays can be sized without copying values() on every
	 * call.
	 */
	public static final int COUNT = values().length;

	// Per-skill translation keys, derived from the enum name.
	public String nameKey() {
		// Keys follow the lowercased constant name, so MELEE_ATTACK gives
		// alvidor.skill.melee_attack.name. Renaming a constant orphans its lang entries.
		return "alvidor.skill." + this.name().toLowerCase(Locale.ROOT) + ".name";
	}

	public String shortKey() {
		return "alvidor.skill." + this.name().toLowerCase(Locale.ROOT) + ".short";
	}

	public String effectKey() {
		return "alvidor.skill." + this.name().toLowerCase(Locale.ROOT) + ".effect";
	}

	public String sourceKey() {
		return "alvidor.skill." + this.name().toLowerCase(Locale.ROOT) + ".source";
	}

	public String abbrKey() {
		return "alvidor.skill." + this.name().toLowerCase(Locale.ROOT) + ".abbr";
	}
}
