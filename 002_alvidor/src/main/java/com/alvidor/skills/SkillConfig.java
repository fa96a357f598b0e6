package com.alvidor.skills;

/** Skill tuning constants in one place. */
public final class SkillConfig {
	private SkillConfig() {}

	/** Level cap for every skill. */
	public static final int MAX_LEVEL = 100;

	// Global XP pacing.
	/** Per-level XP cost factor. */
	public static final float LEVEL_COST_FACTOR = 20f;
	/** Global multiplier on every raw xp grant. */
	public static final float GLOBAL_XP_MULT = 2.5f;

	// STRENGTH
	/** Max blood = base + per-level * strength. */
	public static final float STR_BLOOD_BASE = 75f;
	/**
	 * With STR_BLOOD_BASE, max blood runs from 75 at strength 0 to 75 + 0.75 × 100 = 150 at
	 * MAX_LEVEL. SkillFacts shows this same figure.
	 */
	public static final float STR_BLOOD_PER_LEVEL = 0.75f;
	public static final float STR_XP_ORE = 1.0f;
	public static final float STR_XP_STONE = 0.1f;
	public static final float STR_XP_LOG = 0.5f;
	public static final float STR_XP_AXE_HIT = 1.5f;
	public static final float STR_XP_SHIELD_BLOCK = 2.0f;
	public static final float STR_XP_KO_RECOVERY = 50f;
	/** Sol gate for axe Strength xp. */
	public static final int STR_AXE_SOL_GATE = 20;

	// TOUGHNESS
	public static final float TGH_XP_PER_DAMAGE = 0.25f;
	public static final float TGH_XP_KO_RECOVERY = 25f;
	public static final float TGH_XP_WOUNDED_MAX = 6.0f;

	// MELEE ATTACK / weapon branches
	public static final float MA_XP_PER_HIT = 1.0f;
	public static final float WEAPON_SKILL_XP_PER_HIT = 0.5f;

	// MELEE DEFENCE
	public static final float MD_XP_PER_BLOCK = 1.5f;
	public static final float MD_XP_BLADE_BLOCK_MULT = 2.5f;
	public static final float MD_XP_MOVING_HIT = 0.4f;

	// Sol-scaled XP gains.
	public static final float SOL_BONUS_PER_LEVEL_ABOVE = 0.10f, SOL_PENALTY_PER_LEVEL_BELOW = 0.04f;
	public static final float SOL_MIN = 0.1f, SOL_MAX = 6.0f;

	// ATHLETICS
	public static final float ATH_XP_PER_GRANT = 0.8f;
	/** Vanilla sprint speed in km/h. */
	public static final double ATH_VANILLA_SPRINT_KMH = 20.2;
	/** Agility's sprint multiplier at max level. */
	public static final double AGI_SPRINT_MULT_MAX = 1.3;
	/** Athletics speed anchors (km/h) at levels 0, 50 and 100. */
	public static final double ATH_KMH_LVL0 = 10.0;
	public static final double ATH_KMH_LVL50 = 14.0;
	/**
	 * athleticsMult divides by the level-0 anchor, giving ×1.4 at level 50 and ×2.11 at level 100.
	 * Any anchor below the level-0 speed is hidden by its floor at ×1.0.
	 */
	public static final double ATH_KMH_LVL100 = 21.1;

	// AGILITY
	/** XP per jump. */
	public static final float AGI_XP_JUMP = 0.35f;
	/** XP per dodge. */
	public static final float AGI_XP_DODGE = 2.0f;
	/** Step-up height ramps from the base to AGI_STEP_MAX over agility 0..AGI_STEP_LEVEL_MAX. */
	public static final int AGI_STEP_LEVEL_MAX = 100;
	/**
	 * agilityStepHeight interpolates toward this value. For example, base 1.0 at agility 50 gives
	 * 1.0 + 2.0 × 0.5 = 2.0.
	 */
	public static final float AGI_STEP_MAX = 3.0f;
	/** Agility fall damage reduction factor. */
	public static final float AGI_FALL_REDUCTION = 0.90f;
	// CROSSBOWS
	public static final float XBOW_XP_SHOT = 2.0f;
	/** Crossbow reload speed bonus at max level. */
	public static final float XBOW_RELOAD_BONUS = 1.5f;
	/** TURRETS: xp per shot and per hit. */
	public static final float TURRET_XP_SHOT = 2.0f, TURRET_XP_HIT = 6.0f;
	/** PRECISION_SHOOTING: distance divisor for xp. */
	public static final float PS_XP_DIST_DIV = 5.0f;
	/** FIELD_MEDIC: maximum multiplier at max level. */
	public static final float MED_MAX_MULT = 10.0f;
	public static final float MED_XP_PULSE = 0.5f;
	public static final float MED_XP_SELF_MULT = 0.4f;
	/** ROBOTICS: tuned like field medic. */
	public static final float ROBOTICS_MAX_MULT = 10.0f;
	public static final float ROBOTICS_XP_PULSE = 0.5f;
	public static final float ROBOTICS_XP_SELF_MULT = 0.4f;
	/** Repair cycle length at level 0 and level 100. */
	public static final int REPAIR_CYCLE_TICKS_LVL0 = 20, REPAIR_CYCLE_TICKS_LVL100 = 8;
	/** Base material cost per repair cycle. */
	public static final int REPAIR_BASE_COST = 10;
	public static final float REPAIR_COST_DISCOUNT_MAX = 0.6f, REPAIR_HEAL_PER_CYCLE = 7.5f;
	/** Skeleton wear rate, floor and repair rates. */
	public static final float SKELETON_WEAR_RATE = 0.15f, SKELETON_WEAR_FLOOR_FRAC = 0.15f, SKELETON_WEAR_REPAIR_PER_SEC = 0.5f, REPAIR_BED_WELD_PER_SEC = 2.0f;
	/** LABOURING: max multiplier and xp per block. */
	public static final float LAB_MAX_MULT = 10.0f, LAB_XP_BLOCK = 0.25f;
	/** XP per busy second at a work station. */
	public static final float STATION_XP_PER_SEC = 0.6f;
	/** THIEVERY: debuff base and xp per steal. */
	public static final float THIEF_DEBUFF_BASE = 0.98f, THIEF_XP_STEAL = 6.0f;
	/** Robbing percentages and xp. */
	public static final float THIEF_ROB_BASE_PCT = 0.5f;
	public static final float THIEF_ROB_MAX_PCT = 0.9f;
	public static final float THIEF_XP_ROB = 8.0f;
	// LOCKPICKING
	public static final int LOCK_BASE_TICKS = 400;
	/**
	 * SkillFacts shows lockpicking as 1 + 4·sqrt(level/100). That formula reaches 5.0 at level 100
	 * without reading this constant.
	 */
	public static final float LOCK_SPEED_MAX = 5.0f;
	public static final int LOCK_MIN_TICKS = 30;
	public static final float LOCK_CHANCE_EASY = 0.35f;
	public static final float LOCK_CHANCE_MEDIUM = 0.2f;
	public static final float LOCK_CHANCE_HARD = 0.08f;
	public static final float LOCK_CHANCE_PER_LVL = 0.015f;
	public static final float LOCK_PICK_ITEM_MULT = 2.0f;
	public static final float LOCK_CHANCE_CAP = 0.95f;
	public static final float LOCK_XP_SUCCESS = 30f;
	public static final float LOCK_XP_FAIL = 8f;
	// ASSASSINATION
	public static final float ASSA_CHANCE_BASE = 0.15f;
	/**
	 * assassinationChance adds this per level and subtracts ASSA_PERC_PENALTY per victim
	 * perception level. Level 100 gives 0.15 + 0.8 = 0.95 against perception 0, and 0.55 against
	 * perception 100.
	 */
	public static final float ASSA_CHANCE_PER_LVL = 0.008f;
	public static final float ASSA_PERC_PENALTY = 0.004f;
	public static final float ASSA_XP_ATTEMPT = 3.0f;
	public static final int ASSA_SHOCK_MIN_SECS = 30;
	/** STEALTH: invisibility at max level. */
	public static final float STL_INVIS_MAX = 0.90f;
	/** Light awareness floor. */
	public static final float STL_LIGHT_FLOOR = 0.35f;
	/** Stealth xp per sneak grant, and the nearby mob cap. */
	public static final float STL_XP_SNEAK_GRANT = 1.0f;
	public static final int STL_XP_SNEAK_CAP_MOBS = 8;
	/** Perception visibility per level. */
    public static final float PERC_VIS_PER_LVL = 0.01f;

	/** AGILITY step assist height by level. */
	public static float agilityStepHeight(int agility, float base) {
		// Non-positive agility keeps the base height. Agility above AGI_STEP_LEVEL_MAX counts as
		// the maximum, so the height stops rising at AGI_STEP_MAX.
		if (agility <= 0) return base;
		float t = Math.min(1f, agility / (float) AGI_STEP_LEVEL_MAX);
		return base + (SkillConfig.AGI_STEP_MAX - base) * t;
	}
}
