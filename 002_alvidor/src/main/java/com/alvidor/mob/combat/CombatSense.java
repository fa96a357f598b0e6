package com.alvidor.mob.combat;

import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/** CombatSense — the skill-driven sharpness curve.
 *  <p>Melee attack and defence skills map onto a 0-1 sharpness; consumers blend
 *  between a dumb fallback and a smart value with {@link #blend(float, double, double)}.</p> */
public final class CombatSense {

    public static final int CLUMSY = 5;
    public static final int NOVICE = 15;
    public static final int COMMONER = 30;
    public static final int FIGHTER = 60;

    /** Tactical learning thresholds, fixed scaffolding like the four tiers above. */
    public static final int KEEP_OUT_FROM = 30;
    public static final int STRAFE_FROM = 30;
    public static final int PUNISH_FROM = 40;
    public static final int RAM_FROM = 50;

    private CombatSense() {}

    /** Sharpness 0-1: 0 until CLUMSY, a quarter by NOVICE, half by COMMONER, full at
     *  FIGHTER, capped after. */
    public static float sharpness(int skill) {
        if (skill <= CLUMSY) return 0f;
        if (skill <= NOVICE) return 0.25f * (skill - CLUMSY) / (NOVICE - CLUMSY);
        if (skill <= COMMONER) return 0.25f + 0.25f * (skill - NOVICE) / (COMMONER - NOVICE);
        // Each segment starts where the previous ended, so the curve never jumps. Skill 10 gives
        // 0.25*5/10 = 0.125; skill 45 gives 0.5+0.5*15/30 = 0.75.
        if (skill <= FIGHTER) return 0.5f + 0.5f * (skill - COMMONER) / (FIGHTER - COMMONER);
        return 1f;
    }

    public static int attackSkill(LivingEntity e) { return EntitySkills.get(e, KenshiSkill.MELEE_ATTACK); }

    public static int defenceSkill(LivingEntity e) { return EntitySkills.get(e, KenshiSkill.MELEE_DEFENCE); }

    public static float attack(LivingEntity e) { return sharpness(attackSkill(e)); }

    public static float defence(LivingEntity e) { return sharpness(defenceSkill(e)); }

    /** Whether the attack skill has reached the given level. */
    public static boolean attackFrom(LivingEntity e, int level) { return attackSkill(e) >= level; }

    /** Aim lead factor: 0 at NOVICE, rising to 1 by COMMONER. */
    public static float lead(LivingEntity e) {
        // Skill 22 gives 7/15 ≈ 0.47; skill 15 or below clamps to 0, 30 or above to 1.
        return Mth.m_14036_((attackSkill(e) - NOVICE) / (float) (COMMONER - NOVICE), 0f, 1f);
    }

    /** Lerp between a dumb fallback and a smart reading by sharpness. */
    public static float blend(float sharpness, float dumb, float smart) {
        // Sharpness 0 returns dumb, 1 returns smart, 0.5 the midpoint. Values outside 0-1
        // extrapolate past either end.
        return dumb + (smart - dumb) * sharpness;
    }

    /**
     * Same lerp in double precision.
     */
    public static double blend(float sharpness, double dumb, double smart) {
        return dumb + (smart - dumb) * sharpness;
    }
}
