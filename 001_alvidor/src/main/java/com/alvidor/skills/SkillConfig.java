package com.alvidor.skills;

/**
 * single source of truth for the skill system's tunables.
 *
 * skill curve:
 *   levels run 0..MAX_LEVEL
 *   needed_xp(level L -> L+1) = LEVEL_COST_FACTOR x (L + 1)
 *   every raw xp gain is scaled by GLOBAL_XP_MULT (and the race multiplier) before it is added.
 */
public final class SkillConfig {

    /** max level per skill. */
    public static final int MAX_LEVEL = 100;

    /** xp needed for level L -> L+1 = FACTOR x (L + 1) (20/40/60/... per level). */
    public static final float LEVEL_COST_FACTOR = 20f;

    /** global multiplier on all raw xp gains, across all skills. */
    public static final float GLOBAL_XP_MULT = 2.5f;

    // -- strength ------------------------------------------------------------
    /** strength's point pool = BASE + PER_LEVEL x level. */
    public static final float STR_BLOOD_BASE = 75.0f;
    /**
     * Pool at level 100 = 75 + 0.75 x 100 = 150; at level 50 it is 112.5. SkillFacts plots this
     * for STRENGTH.
     */
    public static final float STR_BLOOD_PER_LEVEL = 0.75f;
    // xp per event
    public static final float STR_XP_ORE = 1.0f;
    /**
     * Xp values here are raw. Skills.addXp multiplies them by GLOBAL_XP_MULT and the race
     * multiplier, so one ore at race x1.0 adds 2.5 to the bar.
     */
    public static final float STR_XP_STONE = 0.1f;
    public static final float STR_XP_LOG = 0.5f;
    public static final float STR_XP_AXE_HIT = 1.5f;
    public static final float STR_XP_SHIELD_BLOCK = 2.0f;
    /**
     * 50 raw becomes 125 xp at race x1.0. That takes a level 0 skill to level 3 (20 + 40 + 60)
     * with 5 left over.
     */
    public static final float STR_XP_KO_RECOVERY = 50.0f;

    public static final int STR_AXE_SOL_GATE = 20;

    // -- toughness -----------------------------------------------------------
    public static final float TGH_XP_PER_DAMAGE = 0.25f;
    /**
     * 25 raw becomes 62.5 xp at race x1.0.
     */
    public static final float TGH_XP_KO_RECOVERY = 25.0f;
    public static final float TGH_XP_WOUNDED_MAX = 6.0f;
    public static final float TGH_XP_CRAWL_SEVERITY = 0.6f;

    // -- damage taken + KO point ---------------------------------------------
    public static final float TGH_DMG_MULT_AT_0 = 1.65f;
    public static final float TGH_DMG_MULT_PER_LVL = 0.013f;
    public static final float TGH_KO_POINT_FRAC_AT_0 = 0.10f;
    public static final float TGH_KO_POINT_FRAC_PER_LVL = 0.0095f;
    public static final float TGH_KO_HEAD_POINT_BONUS_FRAC = 0.10f;
    public static final float TGH_COMA_MARGIN_FRAC = 0.50f;
    // KO duration
    public static final float TGH_KO_TIME_BASE = 5.0f;
    public static final float TGH_KO_TIME_MULT_AT_0 = 3.0f;
    public static final float TGH_KO_TIME_MULT_MIN = 0.75f;
    // degeneration
    public static final float TGH_DEGEN_AT_0 = 1.7f;
    public static final float TGH_DEGEN_PER_LVL = 0.0167f;
    public static final float TGH_DEGEN_MIN = 0.03f;
    /** exponent of the toughness bleed-reduction curve: reduction = MAX x (level/100)^EXP. */
    public static final float TGH_DMG_EXP = 0.6f;
    /**
     * Plotted as 0.45 x (L/100)^0.6 x 100: 45 at level 100, about 29.7 at 50. An exponent under 1
     * puts most of the gain in the early levels.
     */
    public static final float TGH_BLEED_REDUCTION_MAX = 0.45f;

    // -- KO threshold model --------------------------------------------------
    public static final float KO_HEAD_MULT   = 2.0f;
    public static final float KO_VITAL_MULT  = 1.0f;
    public static final int KO_ESCALATION_CAP = 4;
    /** seconds with no KO before the streak resets. */
    public static final int KO_ESCALATION_RESET_SECS = 150;
    public static final float ESCALATION_KO_MULT = 0.35f;
    public static final float ESCALATION_COMA_SHRINK = 0.12f;
    public static final float KO_ESCALATION_COMA_FLOOR = 0.25f;
    public static final float BLOOD_KO_FLOOR_FRAC = 0.5f;
    public static final float BLOOD_KO_STEP_FRAC = 0.25f;
    public static final float BLEED_SEVERITY_BONUS = 1.5f;
    public static final float BLEED_SEVERITY_CAP   = 2.5f;

    // -- martial arts + melee weapons ----------------------------------------
    public static final float MA_XP_PER_HIT = 1.0f;
    public static final float WEAPON_SKILL_XP_PER_HIT = 0.5f;
    public static final float WEAPON_SKILL_MAX_MULT = 1.6f;
    public static final float MA_DAMAGE_EXP = 1.64f;
    public static final float MA_DAMAGE_MAX_MULT = 6.0f;
    public static final float MD_XP_PER_BLOCK = 1.5f;
    public static final float MD_XP_MOVING_HIT = 0.4f;

    // -- sol-based multiplier (difficulty) -----------------------------------
    // each level the opponent is ABOVE you adds SOL_BONUS_PER_LEVEL_ABOVE, each level
    // BELOW subtracts SOL_PENALTY_PER_LEVEL_BELOW; clamped to [SOL_MIN, SOL_MAX].
    public static final float SOL_BONUS_PER_LEVEL_ABOVE = 0.10f;
    /**
     * Example: an opponent 20 levels above gives 1 + 2.0 = 3.0; one 20 below gives 1 - 0.8 = 0.2.
     * Skills.solMultiplier's javadoc spells out these two rates.
     */
    public static final float SOL_PENALTY_PER_LEVEL_BELOW = 0.04f;
    public static final float SOL_MIN = 0.1f;
    /**
     * SOL_MAX is reached 50 levels above. SOL_MIN takes over once the opponent is more than 22
     * levels below (23 below would give 0.08).
     */
    public static final float SOL_MAX = 6.0f;

    // -- athletics + agility -------------------------------------------------
    public static final float ATH_XP_PER_GRANT = 0.8f;
    public static final double ATH_VANILLA_SPRINT_KMH = 20.2;
    /** agility sprint multiplier at level 100 (see SkillFacts.agilitySprintMult). */
    public static final double AGI_SPRINT_MULT_MAX = 1.30;
    // speed in km/h at athletics 0 / 50 / 100, linear in between (see SkillFacts.athleticsMult)
    public static final double ATH_KMH_LVL0 = 10.0;
    /**
     * athleticsMult divides km/h by 10, the level 0 speed, so the three anchors give x1.0, x1.4
     * and x2.11.
     */
    public static final double ATH_KMH_LVL50 = 14.0;
    public static final double ATH_KMH_LVL100 = 21.1;

    /** agility xp per jump. */
    public static final float AGI_XP_JUMP = 0.35f;
    /** agility xp per dodge. */
    public static final float AGI_XP_DODGE = 2.0f;

    // -- agility: step height (clearable ledge height) -----------------------
    /** agility level at which the step height reaches AGI_STEP_MAX. */
    public static final int AGI_STEP_LEVEL_MAX = 100;
    /** step height at AGI_STEP_LEVEL_MAX. */
    public static final float AGI_STEP_MAX = 3.0f;

    // -- agility: fall damage reduction --------------------------------------
    public static final float AGI_FALL_REDUCTION = 0.9f;

    // -- crossbows -----------------------------------------------------------
    /** crossbow xp per shot. */
    public static final float XBOW_XP_SHOT = 2.0f;
    /**
     * Plotted as 1 + 1.5 x L/100: x1.75 at level 50, x2.5 at 100.
     */
    public static final float XBOW_RELOAD_BONUS = 1.5f;

    // -- precision shooting --------------------------------------------------
    /** precision shooting damage multiplier at level 100. */
    public static final float PS_DMG_MAX_MULT = 10.0f;
    public static final float PS_XP_DIST_DIV = 5.0f;

    // -- field medic ---------------------------------------------------------
    /** field medic amplifier at level 100 (mult(L) = 1 + (MAX-1)·L/100). */
    public static final float MED_MAX_MULT = 10.0f;
    /**
     * The amplifier formula gives x5.5 at level 50. Robotics and labouring use the same curve with
     * the same 10.0 ceiling.
     */
    public static final float MED_XP_PULSE = 0.5f;
    public static final float MED_XP_SELF_MULT = 0.4f;

    // -- robotics ------------------------------------------------------------
    /** robotics amplifier at level 100 (mult(L) = 1 + (MAX-1)·L/100). */
    public static final float ROBOTICS_MAX_MULT = 10.0f;
    public static final float ROBOTICS_XP_PULSE = 0.5f;
    public static final float ROBOTICS_XP_SELF_MULT = 0.4f;

    /** repair cycle length in ticks at level 0 and level 100. */
    public static final int REPAIR_CYCLE_TICKS_LVL0 = 20;
    public static final int REPAIR_CYCLE_TICKS_LVL100 = 8;
    /** material cost per repair cycle at level 0. */
    public static final int REPAIR_BASE_COST = 10;

    public static final float REPAIR_COST_DISCOUNT_MAX = 0.6f;
    public static final float REPAIR_HEAL_PER_CYCLE = 7.5f;

    // skeletal limbs
    public static final float SKELETON_WEAR_RATE = 0.15f;
    public static final float SKELETON_WEAR_FLOOR_FRAC = 0.15f;
    public static final float SKELETON_WEAR_REPAIR_PER_SEC = 0.5f;
    public static final float REPAIR_BED_WELD_PER_SEC = 2.0f;

    // -- labouring -----------------------------------------------------------
    /** labouring amplifier at level 100 (mult(L) = 1 + (MAX-1)·L/100). */
    public static final float LAB_MAX_MULT = 10.0f;
    public static final float LAB_XP_BLOCK = 0.25f;

    // -- thievery ------------------------------------------------------------
    public static final float THIEF_DEBUFF_BASE = 0.98f;
    public static final float THIEF_XP_STEAL = 6.0f;
    public static final float THIEF_ROB_BASE_PCT = 0.5f;
    public static final float THIEF_ROB_MAX_PCT = 0.9f;
    public static final float THIEF_XP_ROB = 8.0f;

    // -- lockpicking: open time + success chance -----------------------------
    public static final int LOCK_BASE_TICKS = 400;      // 20s
    /**
     * Plotted as 1 + 4 x sqrt(L/100): already x3.0 at level 25, x5.0 at 100.
     */
    public static final float LOCK_SPEED_MAX = 5.0f;
    public static final int LOCK_MIN_TICKS = 30;

    public static final float LOCK_CHANCE_EASY = 0.35f;
    public static final float LOCK_CHANCE_MEDIUM = 0.20f;
    public static final float LOCK_CHANCE_HARD = 0.08f;
    public static final float LOCK_CHANCE_PER_LVL  = 0.015f;
    public static final float LOCK_PICK_ITEM_MULT = 2.0f;
    /** absolute ceiling on the success chance. */
    public static final float LOCK_CHANCE_CAP = 0.95f;

    // xp: a success is a big xp moment; a failed try still teaches something.
    public static final float LOCK_XP_SUCCESS = 30.0f;
    /**
     * One success pays 30 raw (75 xp at race x1.0). Four failures pay slightly more than one
     * success.
     */
    public static final float LOCK_XP_FAIL = 8.0f;

    // -- assassination -------------------------------------------------------
    /** chance = BASE + PER_LVL x assassination - PERC_PENALTY x victim perception
     *  (see SkillFacts.assassinationChance). */
    public static final float ASSA_CHANCE_BASE = 0.15f;
    /**
     * Level 100 against perception 0 gives 0.15 + 0.8 = 0.95. Victim perception 100 takes 0.4 off,
     * leaving 0.55. assassinationChance never returns below 0.02.
     */
    public static final float ASSA_CHANCE_PER_LVL = 0.008f;
    public static final float ASSA_PERC_PENALTY = 0.004f;
    public static final float ASSA_XP_ATTEMPT = 3.0f;
    public static final int ASSA_SHOCK_MIN_SECS = 30;

    // -- stealth -------------------------------------------------------------
    /** invisibility at level 100. */
    public static final float STL_INVIS_MAX = 0.9f;
    public static final float STL_LIGHT_FLOOR = 0.35f;
    public static final float STL_XP_SNEAK_GRANT = 1.0f;
    public static final int STL_XP_SNEAK_CAP_MOBS = 8;

    // -- perception ----------------------------------------------------------
    public static final float PERC_VIS_PER_LVL = 0.01f;

    // -- combat damage -------------------------------------------------------
    public static final float COMBAT_DAMAGE_MULT = 0.5f;
    public static final float CUT_TO_BLUNT_RATIO = 0.5f;

    // -- pain ----------------------------------------------------------------
    public static final float PAIN_CAP_BASE = 75.0F;
    public static final float PAIN_CAP_PER_TGH = 2.250F;
    public static final float PAIN_DECAY_PER_TGH = 0.0800F;
    public static final float PAIN_DECAY_BASE = 2.00F;
    public static final float PAIN_DAMAGE_MULT_MAX = 1.00F;

    public static final float KO_TIME_DAMAGE_SCALE = 0.5f;

    // -- shock + fear --------------------------------------------------------
    public static final float SHOCK_BASE_SECS = 10.0f;
    public static final float SHOCK_RANGE_SECS = 90.0f;
    public static final float SHOCK_TGH_REDUCTION = 0.5f;
    public static final int  SHOCK_MIN_SECS  = 5;
    public static final float FEAR_PER_ENEMY  = 0.10f;
    public static final float FEAR_MAX        = 0.50f;

    private SkillConfig() {}

    /** step height for an agility level: ramps linearly from {@code base} at 0
     *  to AGI_STEP_MAX at 100. */
    public static float agilityStepHeight(int agility, float base) {
        // Zero or negative agility returns base unchanged.
        if (agility <= 0) return base;
        // Levels above 100 clamp to t = 1. Example: base 1.0 at agility 50 gives 1.0 + 2.0 x 0.5 =
        // 2.0. A base above AGI_STEP_MAX makes the height fall as agility rises.
        float t = Math.min(1f, agility / (float) 100);
        return base + (AGI_STEP_MAX - base) * t;
    }
}
