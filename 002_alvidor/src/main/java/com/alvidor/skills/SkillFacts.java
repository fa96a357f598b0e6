package com.alvidor.skills;

import com.alvidor.combat.kenshi.Kenshi;

/** Displayable effect values derived from the tuning constants. */
public final class SkillFacts {
	private SkillFacts() {}

	public enum Unit { MULT, PERCENT, BLOCKS, POINTS, NONE }

	public static Unit unit(KenshiSkill s) {
		return switch (s) {
			case CROSSBOWS, ATHLETICS, PRECISION_SHOOTING, FIELD_MEDIC, LABOURING, LOCKPICKING, ROBOTICS -> Unit.MULT;
			case AGILITY, STEALTH, THIEVERY, ASSASSINATION -> Unit.PERCENT;
			case STRENGTH -> Unit.POINTS;  // max blood pool (75..150 points)
			case TOUGHNESS -> Unit.MULT;   // damage taken multiplier
			default -> Unit.NONE;
		};
	}

	/** Current effect magnitude at the given level, in its natural unit. */
	public static double value(KenshiSkill s, int lvl) {
		// Levels are clamped to 0..MAX_LEVEL first, so out-of-range input shows the value at the
		// nearest end.
		int l = Math.max(0, Math.min(SkillConfig.MAX_LEVEL, lvl));
		return switch (s) {
			// TOUGHNESS: incoming damage multiplier, from Kenshi.damageResist.
			case TOUGHNESS -> { double r = 1 - Kenshi.damageResist(l); yield r; }              // damage taken mult
			case STRENGTH -> SkillConfig.STR_BLOOD_BASE + SkillConfig.STR_BLOOD_PER_LEVEL * l; // max blood points
			case AGILITY -> (SkillFacts.agilitySprintMult(l) - 1.0) * 100.0; // % above base sprint (0.3%/lvl)
			case STEALTH -> SkillConfig.STL_INVIS_MAX * l;                                             // % invisible charge
			// Level 0 gives (1 − 0.98) × 100 = 2%, level 50 gives 51%, and level 100 gives 100%.
			case THIEVERY -> (1.0 - SkillConfig.THIEF_DEBUFF_BASE * (1.0 - (double) l / 100)) * 100;   // % baseline preserved
			case ASSASSINATION -> SkillFacts.assassinationChance(l, 0) * 100;                          // % chance (vs perception 0)
			case ATHLETICS -> athleticsMult(l);                                 // measured-run multiplier
			case CROSSBOWS -> 1 + SkillConfig.XBOW_RELOAD_BONUS * l / 100.0;    // reload speed
			case PRECISION_SHOOTING -> 1.0;                                     // no displayed effect
			// FIELD_MEDIC and ROBOTICS both read MED_MAX_MULT here. Level 50 gives 1 + 9 × 0.5 =
			// 5.5.
			case FIELD_MEDIC, ROBOTICS -> 1 + (SkillConfig.MED_MAX_MULT - 1) * l / 100.0;    // max multiplier
			case LABOURING -> 1 + (SkillConfig.LAB_MAX_MULT - 1) * l / 100.0;
			case LOCKPICKING -> 1 + 4 * Math.sqrt(l / 100.0);   // dial speed: ×1 → ×5 at max
			default -> 0;
		};
	}

	/** Whether the skill's effect is implemented; currently true for every skill. */
	public static boolean implemented(KenshiSkill s) {
		return switch (s) {
			default -> true;
		};
	}

	/** ASSASSINATION chance vs a target's PERCEPTION (floored at 2%). */
	public static float assassinationChance(int assassinationLvl, int victimPerceptionLvl) {
		// The 2% floor applies when perception outweighs skill. Level 0 against perception 100
		// computes 0.15 − 0.4 = −0.25, which is raised to 0.02.
		return Math.max(0.02f, SkillConfig.ASSA_CHANCE_BASE + assassinationLvl * SkillConfig.ASSA_CHANCE_PER_LVL
				- victimPerceptionLvl * SkillConfig.ASSA_PERC_PENALTY);
	}

	public static double valueAtMax(KenshiSkill s) { return value(s, SkillConfig.MAX_LEVEL); }

	/** Measured speed multiplier: piecewise-linear km/h through (0, 10), (50, 14), (100, 21.1),
	 *  relative to the level-0 speed. */
	public static float athleticsMult(int lvl) {
		// Level 25 gives 10 + 4 × 0.5 = 12 km/h, or ×1.2. Levels are not clamped here, so negative
		// levels floor at ×1.0 and levels above 100 keep extrapolating.
		double kmh = lvl <= 50
				? SkillConfig.ATH_KMH_LVL0 + (SkillConfig.ATH_KMH_LVL50 - SkillConfig.ATH_KMH_LVL0) * lvl / 50.0
				: SkillConfig.ATH_KMH_LVL50 + (SkillConfig.ATH_KMH_LVL100 - SkillConfig.ATH_KMH_LVL50) * (lvl - 50) / 50.0;
		return (float) Math.max(1.0, kmh / SkillConfig.ATH_KMH_LVL0);
	}

	/** AGILITY's sprint-speed contribution (1.0 at 0 → 1.3 at 100). */
	public static float agilitySprintMult(int agility) {
		float t = Math.max(0f, Math.min(1f, agility / 100f));
		return (float) (1.0 + (SkillConfig.AGI_SPRINT_MULT_MAX - 1.0) * t);
	}

}
