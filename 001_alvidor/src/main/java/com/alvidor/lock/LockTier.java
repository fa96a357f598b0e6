package com.alvidor.lock;

import com.alvidor.skills.SkillConfig;

/**
 * Tier of a placed lock. Each tier sets the base pick chance, how much
 * it grows per Lockpicking skill level, and the upper bound on it.
 */
public enum LockTier {

    EASY        ( SkillConfig.LOCK_CHANCE_EASY, SkillConfig.LOCK_CHANCE_PER_LVL, SkillConfig.LOCK_CHANCE_CAP),
    MEDIUM      ( SkillConfig.LOCK_CHANCE_MEDIUM, SkillConfig.LOCK_CHANCE_PER_LVL, SkillConfig.LOCK_CHANCE_CAP),
    HARD        ( SkillConfig.LOCK_CHANCE_HARD, SkillConfig.LOCK_CHANCE_PER_LVL, SkillConfig.LOCK_CHANCE_CAP),
    SIMPLE      ( 0.30f, 0.006f, 0.95f),
    COMPLEX     ( 0.15f, 0.005f, 0.85f),
    VERY_COMPLEX( 0.06f, 0.004f, 0.70f),
    /**
     * MASTER stays at 0.05 at every level, bonus or not, since perLevel is 0 and cap equals base.
     */
    MASTER      ( 0.05f, 0f,     0.05f);

    /** Chance at Lockpicking level 0. */
    public final float base;
    /** Linear contribution per Lockpicking skill level. */
    public final float perLevel;
    /** Upper bound on the chance. */
    public final float cap;

    LockTier(float base, float perLevel, float cap) {
        this.base = base;
        this.perLevel = perLevel;
        this.cap = cap;
    }

    /** Pick chance at the given Lockpicking level. */
    public float chance(int skillLevel, boolean hasPickItemBonus) {
        // Example: COMPLEX at level 50 is 0.15 + 0.25 = 0.40, doubled by the bonus to 0.80, under
        // the 0.85 cap.
        float c = base + perLevel * (float) skillLevel;
        // The pick item bonus doubles the chance before the cap applies.
        if (hasPickItemBonus) c *= SkillConfig.LOCK_PICK_ITEM_MULT;
        return Math.min(cap, c);
    }

    /** Translation key for this tier's label. */
    public String labelKey() {
        // Example: VERY_COMPLEX gives "alvidor.lock.diff.very_complex".
        return "alvidor.lock.diff." + name().toLowerCase(java.util.Locale.ROOT);
    }
}
