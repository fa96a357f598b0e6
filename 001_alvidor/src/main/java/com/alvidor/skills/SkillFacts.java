package com.alvidor.skills;

/**
 * the EFFECT of each skill at a given level, for the detail screen (precise facts).
 * pass your own levels in.
 *
 * each skill defines ONE measured quantity (its {@link Unit}); {@link #value} computes
 * it so the screen can plot the whole curve.
 */
public final class SkillFacts {

    private SkillFacts() {}

    /** what the skill's single measured quantity is, for plotting/labelling. */
    public enum Unit {
        MULT,       // an output/speed multiplier (e.g. ×6.0)
        PERCENT,    // a 0-100 percentage
        BLOCKS,     // a height in blocks (e.g. 2.45)
        POINTS,     // a flat point pool (e.g. 150 at level 100)
        NONE        // no measured quantity
    }

    /** the unit a skill's measured value is expressed in (drives plotting + labels). */
    public static Unit unit(KenshiSkill s) {
        // Must stay in step with value(): a skill given a unit here but no case there plots 0.
        // Melee, martial arts, perception and the weapon skills fall to NONE.
        return switch (s) {
            case ATHLETICS, CROSSBOWS, PRECISION_SHOOTING, FIELD_MEDIC, ROBOTICS,
                 LABOURING, LOCKPICKING -> Unit.MULT;
            case AGILITY, STEALTH, THIEVERY, ASSASSINATION, TOUGHNESS -> Unit.PERCENT;
            case STRENGTH -> Unit.POINTS;
            default -> Unit.NONE;
        };
    }

    /**
     * the single measured quantity for {@code s} at level {@code lvl} (clamped to 0..100),
     * in {@link #unit}'s units. (skills with no unit return 0 and show no number.)
     */
    public static double value(KenshiSkill s, int lvl) {
        // Out-of-range levels plot at the ends, e.g. 150 is read as 100.
        int l = Math.max(0, Math.min(SkillConfig.MAX_LEVEL, lvl));
        return switch (s) {
            case ATHLETICS            -> athleticsMult(l);
            // Shown as a percent bonus: 30 at level 100, 15 at 50.
            case AGILITY              -> (agilitySprintMult(l) - 1.0) * 100.0;
            case STEALTH              -> SkillConfig.STL_INVIS_MAX * l;
            // Gives 2 at level 0, 51 at 50 and 100 at 100.
            case THIEVERY             -> (1.0 - SkillConfig.THIEF_DEBUFF_BASE
                                          * (1.0 - l / (double) SkillConfig.MAX_LEVEL)) * 100.0;
            case LOCKPICKING          -> 1.0 + (SkillConfig.LOCK_SPEED_MAX - 1.0) * Math.sqrt(l / (double) SkillConfig.MAX_LEVEL);
            // Reaches 95 at level 100. Unlike assassinationChance, this ignores victim perception.
            case ASSASSINATION        -> Math.min(1.0, SkillConfig.ASSA_CHANCE_BASE
                                          + SkillConfig.ASSA_CHANCE_PER_LVL * l) * 100.0;
            case CROSSBOWS            -> 1.0 + SkillConfig.XBOW_RELOAD_BONUS * l / (double) SkillConfig.MAX_LEVEL;
            case PRECISION_SHOOTING   -> 1.0 + (SkillConfig.PS_DMG_MAX_MULT - 1.0) * l / (double) SkillConfig.MAX_LEVEL;
            case FIELD_MEDIC          -> 1.0 + (SkillConfig.MED_MAX_MULT - 1.0) * l / (double) SkillConfig.MAX_LEVEL;
            case ROBOTICS             -> 1.0 + (SkillConfig.ROBOTICS_MAX_MULT - 1.0) * l / (double) SkillConfig.MAX_LEVEL;
            case LABOURING            -> 1.0 + (SkillConfig.LAB_MAX_MULT - 1.0) * l / (double) SkillConfig.MAX_LEVEL;
            case TOUGHNESS            -> SkillConfig.TGH_BLEED_REDUCTION_MAX
                                          * Math.pow(l / (double) SkillConfig.MAX_LEVEL, SkillConfig.TGH_DMG_EXP) * 100.0;
            case STRENGTH             -> SkillConfig.STR_BLOOD_BASE + SkillConfig.STR_BLOOD_PER_LEVEL * l;
            default                   -> 0.0;   // no quantitative value
        };
    }

    /** whether this skill does anything yet (qualitative-only skills render a note, not a plot). */
    public static boolean implemented(KenshiSkill s) {
        return switch (s) {
            default -> true;   // every skill counts as implemented
        };
    }

    /** assassination chance, accounting for the target's perception (never below 2%). */
    public static float assassinationChance(int assassination, int victimPerception) {
        // Example: assassination 0 against perception 100 gives 0.15 - 0.4, below zero, so it is
        // floored to 0.02.
        return Math.max(0.02f, SkillConfig.ASSA_CHANCE_BASE
                + SkillConfig.ASSA_CHANCE_PER_LVL * assassination
                - SkillConfig.ASSA_PERC_PENALTY * victimPerception);
    }

    /** the raw value at max level (the top end of the scale, for plot-axis ceilings). */
    public static double valueAtMax(KenshiSkill s) {
        return value(s, SkillConfig.MAX_LEVEL);
    }

    /**
     * athletics speed multiplier at level {@code lvl}: km/h interpolated between the
     * level 0 / 50 / 100 anchors, relative to 10 km/h.
     */
    public static float athleticsMult(int lvl) {
        // lvl is not clamped here; above 100 the second segment keeps rising. Example: level 75
        // gives 14 + 7.1 x 25/50 = 17.55 km/h, which is x1.755.
        double kmh = lvl <= 50
                ? SkillConfig.ATH_KMH_LVL0 + (SkillConfig.ATH_KMH_LVL50 - SkillConfig.ATH_KMH_LVL0) * lvl / 50.0
                : SkillConfig.ATH_KMH_LVL50 + (SkillConfig.ATH_KMH_LVL100 - SkillConfig.ATH_KMH_LVL50) * (lvl - 50) / 50.0;
        // floor of 1.0 so the skill never slows the player
        return (float) Math.max(1.0, kmh / 10.0);
    }

    /** agility sprint-speed multiplier at agility {@code lvl} (linear over the whole
     *  100 levels). */
    public static float agilitySprintMult(int lvl) {
        // Levels clamp to 0..100, so the result stays within 1.0..1.30.
        float f = Math.max(0f, Math.min(1f, lvl / 100f));
        return (float) (1.0 + (SkillConfig.AGI_SPRINT_MULT_MAX - 1.0) * f);
    }
}
