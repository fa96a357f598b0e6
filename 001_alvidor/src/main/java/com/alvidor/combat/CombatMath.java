package com.alvidor.combat;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.skills.KenshiSkill;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shared combat math, so a tuning change applies everywhere.
 */
public final class CombatMath {

    private CombatMath() {}

    /**
     * Hit-location weights for a non-projectile hit, chosen by the height of
     * the attacker's eyes relative to the target's. Entries are indexed in
     * {@link LimbType#values()} order.
     */
    private static final float[] WEIGHTS_HIGH  = { 15f, 30f, 18f, 14f,  9f,  7f,  7f };  // attacker above — skewed high
    /**
     * Each row has one weight per LimbType in ordinal order and sums to 100. rollWeighted divides
     * by the total anyway, so rows need not sum to 100, but reordering the enum reshuffles the
     * odds.
     */
    private static final float[] WEIGHTS_LEVEL = {  8f, 22f, 15f, 18f, 12f, 13f, 12f };  // roughly level
    private static final float[] WEIGHTS_LOW   = {  3f, 10f, 12f, 15f, 10f, 25f, 25f };  // attacker below — skewed to legs

    /** Fall-damage tuning. */
    public static final float FALL_LEG_MULTIPLIER = 2.0f;
    public static final float FALL_SHOCK_RATIO    = 1.0f;

    /** Scale applied to the vanilla-style mob reach. */
    private static final double MELEE_REACH_BOOST_SQ = 2.25;
    /** Reach floor (blocks) for every melee attacker. */
    private static final double PLAYER_MELEE_REACH    = 3.0;

    /**
     * Maximum squared distance at which a melee swing can register a hit:
     * the scaled vanilla mob reach, floored at {@link #PLAYER_MELEE_REACH} blocks.
     */
    public static double meleeReachSq(LivingEntity attacker, LivingEntity target) {
        float w = attacker.m_20205_() * 2.0f;
        // Example: attacker width 0.6 gives w = 1.2, and (1.44 + 0.6) × 2.25 = 4.59, so the 9.0
        // floor wins (3 blocks). An attacker of width 1.4 gives (7.84 + 0.6) × 2.25 = 18.99, about
        // 4.36 blocks.
        double vanilla = (w * w + target.m_20205_()) * MELEE_REACH_BOOST_SQ;
        double playerLike = PLAYER_MELEE_REACH;
        return Math.max(vanilla, playerLike * playerLike);
    }

    /** Pick a body limb from a vanilla DamageSource (height weighted). */
    public static LimbType selectLimb(DamageSource source, LivingEntity target) {
        // Projectiles carry the actual impact position — use it to
        // determine the struck limb by relative-Y geometry.
        if (source.m_269533_(DamageTypeTags.f_268524_) && source.m_7640_() != null) {
            // The direct entity's current height stands as the impact height.
            return selectLimbByImpactY(source.m_7640_().m_20186_(), target);
        }
        // Use the direct entity, falling back to the causing entity.
        Entity attacker = source.m_7640_() != null ? source.m_7640_() : source.m_7639_();
        // With no attacker the difference is 0, which selects the level weights.
        double heightDiff = attacker != null ? attacker.m_20188_() - target.m_20188_() : 0;
        // Melee: weighted by body proportions and relative height only;
        // distance has no effect on which limb is hit.
        float[] w = heightDiff > 0.6 ? WEIGHTS_HIGH
                  : heightDiff < -0.6 ? WEIGHTS_LOW
                  :                     WEIGHTS_LEVEL;
        return rollWeighted(w, target.m_217043_().m_188501_());
    }

    /**
     * Redirects a hit on an amputated limb to the body instead (chest or
     * stomach, even odds). Non-limb parts are never redirected.
     */
    public static LimbType redirectIfMissing(LimbType chosen,
                                              LimbHealthData limbs,
                                              LivingEntity target) {
        if (chosen.isLimb && limbs.isAmputated(chosen)) {
            return target.m_217043_().m_188499_() ? LimbType.CHEST : LimbType.STOMACH;
        }
        return chosen;
    }

    private static LimbType rollWeighted(float[] w, float rollFrac) {
        float total = 0;
        for (float v : w) total += v;
        // Walks cumulative bins. Example with LEVEL: rollFrac 0.25 gives 25; minus 8 leaves 17,
        // minus 22 leaves -5, so the second type is chosen.
        float roll = rollFrac * total;
        LimbType[] types = LimbType.values();
        for (int i = 0; i < types.length; i++) {
            roll -= w[i];
            if (roll <= 0) return types[i];
        }
        // Only reached if float rounding leaves roll slightly above 0 after every weight has been
        // subtracted.
        return LimbType.CHEST;
    }

    /**
     * Melee dodge chance.
     * Chance = mdSkill × 0.008 − maSkill × 0.003, clamped 0..0.75: MD 80 vs
     * MA 0 dodges ~64%; no skill means no dodge.
     */
    public static float dodgeChance(int targetMd, int attackerMa) {
        // Example: MD 50 vs MA 40 gives 0.40 - 0.12 = 0.28. With MA 0, the 0.75 cap is reached
        // near MD 94.
        return Math.max(0f, Math.min(0.75f, targetMd * 0.008f - attackerMa * 0.003f));
    }

    /** Projectile geometry: limb by impact height relative to the target's body. */
    private static LimbType selectLimbByImpactY(double impactY, LivingEntity target) {
        // Example: height 1.8 with the impact 1.2 above the feet gives 0.667, which is CHEST.
        double relY = (impactY - target.m_20186_()) / target.m_20206_();
        // Clamped so impacts above the head or below the feet still land on the head or the legs.
        relY = Math.max(0, Math.min(1, relY));
        if      (relY > 0.85) return LimbType.HEAD;
        else if (relY > 0.55) return LimbType.CHEST;
        else if (relY > 0.30) return LimbType.STOMACH;
        else                  return target.m_217043_().m_188499_() ? LimbType.RIGHT_LEG : LimbType.LEFT_LEG;
    }

    /**
     * Classify a vanilla DamageSource as cut (true) vs blunt (false).
     */
    public static boolean classifyCut(DamageSource source) {
        // This tag is tested before the projectile tag, so a source carrying both counts as blunt.
        if (source.m_269533_(DamageTypeTags.f_268549_)) return false;
        if (source.m_269533_(DamageTypeTags.f_268524_)) return true;  // projectile
        Entity attacker = source.m_7640_();
        if (attacker instanceof LivingEntity living &&
                !living.m_21205_().m_41619_()) {
            // Any held item not marked BluntWeapon counts as a cut, including items that are not
            // weapons.
            return !(living.m_21205_().m_41720_() instanceof BluntWeapon);
        }
        return false; // unarmed / fists are blunt
    }

    /** True when the main hand is empty. */
    public static boolean isUnarmed(LivingEntity attacker) {
        return attacker.m_21205_().m_41619_();
    }

    /**
     * Which skill a swing trains: unarmed → MARTIAL_ARTS, anything held →
     * MELEE_ATTACK.
     */
    public static KenshiSkill strikeSkill(LivingEntity attacker) {
        return isUnarmed(attacker)
                ? KenshiSkill.MARTIAL_ARTS
                : KenshiSkill.MELEE_ATTACK;
    }

    /** Up to +500 % at level 100, on a power curve. */
    public static float maDamageMult(int meleeAttack) {
        if (meleeAttack <= 0) return 1f;
        double t = (double) meleeAttack / 100.0;
        // Example: level 50 gives 0.5^1.64 ≈ 0.321, times 5 plus 1 ≈ 2.60. Level 100 gives 6.0.
        // Levels above 100 are not clamped and keep growing.
        return 1f + (float) Math.pow(t, 1.64f) * 5.0f;
    }

    /**
     * Per-weapon-category training bonus — up to +60 % at level 100. Same
     * curve as {@link #maDamageMult} with a smaller ceiling.
     */
    public static float weaponSkillMult(int weaponSkillLevel) {
        if (weaponSkillLevel <= 0) return 1f;
        double t = (double) weaponSkillLevel / 100.0;
        // Example: level 50 gives 1 + 0.321 × 0.6 ≈ 1.19.
        return 1f + (float) Math.pow(t, 1.64f) * 0.6f;
    }
}
