package com.alvidor.combat;

import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.combat.swing.WeaponLength;
import com.alvidor.skills.KenshiSkill;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Stateless combat formulas: limb selection, cut/blunt split, dodge chance and melee reach. */
public final class CombatMath {
    /**
     * Not instantiable; every member is static.
     */
    private CombatMath() {}

    /** Limb weights (in LimbType order) when the attacker's eyes are clearly above the target's. */
    private static final float[] WEIGHTS_HIGH = { 15f, 30f, 18f, 14f, 9f, 7f, 7f };
    /** Limb weights (in LimbType order) when attacker and target are at about the same height. */
    private static final float[] WEIGHTS_LEVEL = { 8f, 22f, 15f, 18f, 12f, 13f, 12f };
    /** Limb weights (in LimbType order) when the attacker's eyes are clearly below the target's. */
    private static final float[] WEIGHTS_LOW =  { 3f, 10f, 12f, 15f, 10f, 25f, 25f };

    public static final float FALL_LEG_MULTIPLIER = 2.0f;

    public static final float FALL_SHOCK_RATIO = 1.0f;

    /** Multiplier on the vanilla-style reach of attackers without a melee weapon. */
    private static final double MELEE_REACH_BOOST_SQ = 2.25;
    /** Player melee reach; the minimum reach of attackers without a melee weapon. */
    private static final double PLAYER_MELEE_REACH = 3.0;

    /** Picks the struck limb: projectiles by impact height, everything else weighted by eye-height difference. */
    public static LimbType selectLimb(DamageSource source, LivingEntity target) {
        // A projectile with a direct entity picks the limb from the projectile's own height rather
        // than from whoever fired it.
        if (source.m_269533_(DamageTypeTags.f_268524_) && source.m_7640_() != null) {
            return selectLimbByImpactY(source.m_7640_().m_20186_(), target);
        }
        // The direct entity is preferred over the causing entity. With neither, the height
        // difference is 0 and the level weights apply.
        Entity attacker = source.m_7640_() != null ? source.m_7640_() : source.m_7639_();
        double heightDiff = attacker != null ? (attacker.m_20188_() - target.m_20188_()) : 0;
        // Eye heights more than 0.6 apart count as above or below; anything within ±0.6 counts as
        // level.
        float[] w = heightDiff > 0.6 ? WEIGHTS_HIGH : heightDiff < -0.6 ? WEIGHTS_LOW : WEIGHTS_LEVEL;
        return rollWeighted(w, target.m_217043_().m_188501_());
    }

    /** A hit on an amputated limb lands on the torso instead (chest or stomach, 50/50). */
    public static LimbType redirectIfMissing(LimbType chosen, LimbHealthData limbs, LivingEntity target) {
        if (!chosen.isLimb || !limbs.isAmputated(chosen)) return chosen;
        return target.m_217043_().m_188499_() ? LimbType.CHEST : LimbType.STOMACH;
    }

    /**
     * Weights are summed here, so they need not add up to 100. Each array needs at least one entry
     * per LimbType value. Example with WEIGHTS_LEVEL (total 100): rollFrac 0.05 gives roll 5, and
     * 5 - 8 <= 0 picks the first type.
     */
    private static LimbType rollWeighted(float[] w, float rollFrac) {
        float total = 0f;
        for (float v : w) total += v;
        float roll = rollFrac * total;
        LimbType[] types = LimbType.values();
        for (int i = 0; i < types.length; i++) {
            roll -= w[i];
            if (roll <= 0) return types[i];
        }
        // Reached only if float rounding leaves the roll slightly above zero after the last
        // weight.
        return LimbType.CHEST;
    }

    /** Dodge chance from the target's melee defence and the attacker's melee attack:
     *      f = 0.008 * md - 0.003 * ma, clamped to [0, 0.75]
     *  e.g. (100, 0) -> 0.75 (capped), (100, 50) -> 0.65, (50, 100) -> 0.10, (20, 20) -> 0.10, (0, 0) -> 0. */
    public static float dodgeChance(int targetMd, int attackerMa) {
        return Math.max(0f, Math.min(0.75f, targetMd * 0.008f - attackerMa * 0.003f));
    }

    /** Maps the impact height relative to the target's body to a limb. */
    private static LimbType selectLimbByImpactY(double impactY, LivingEntity target) {
        // Impact height as a fraction of body height, 0 at the feet and 1 at the top. Example: a
        // 1.8 tall target hit 1.62 above its feet gives 0.9, which is HEAD. The clamp maps shots
        // past the body to the nearest end.
        double relY = (impactY - target.m_20186_()) / target.m_20206_();
        relY = Math.max(0, Math.min(1, relY));
        if (relY > 0.85) return LimbType.HEAD;
        if (relY > 0.55) return LimbType.CHEST;
        if (relY > 0.30) return LimbType.STOMACH;
        return target.m_217043_().m_188499_() ? LimbType.RIGHT_LEG : LimbType.LEFT_LEG;
    }

    /** True if the hit leaves a cut wound, false if it is blunt. */
    public static boolean classifyCut(DamageSource source) {
        // This tag is checked first, so it makes a hit blunt even when the projectile tag also
        // applies.
        if (source.m_269533_(DamageTypeTags.f_268549_)) return false;
        if (source.m_269533_(DamageTypeTags.f_268524_)) return true;
        Entity attacker = source.m_7640_();
        if (attacker instanceof KenshiAnimalEntity animal) {
            // Animals cut with their species' chance, rolled on every hit.
            return attacker.m_217043_().m_188501_() < animal.species().cutChance();
        }
        // An armed living attacker cuts unless it holds a BluntWeapon. An empty hand falls through
        // to blunt.
        if (attacker instanceof LivingEntity living && !living.m_21205_().m_41619_()) {
            return !(living.m_21205_().m_41720_() instanceof BluntWeapon);
        }
        return false;
    }

    // ---- unarmed / reach rules ----

    /** An attacker with an empty main hand fights unarmed. */
    public static boolean isUnarmed(LivingEntity attacker) {
        return attacker.m_21205_().m_41619_();
    }

    /** Base unarmed damage: scales with martial arts from 2 to 6. */
    public static float unarmedBase(LivingEntity attacker) {
        int ma = BodyRules.skill(attacker, KenshiSkill.MARTIAL_ARTS);
        // Skill is clamped to 0..100. Example: skill 50 gives 2 + 4 * 0.5 = 4.
        return 2f + 4f * Math.max(0, Math.min(100, ma)) / 100f;
    }

    /** Skill used for a strike: martial arts when unarmed, melee attack otherwise. */
    public static KenshiSkill strikeSkill(LivingEntity attacker) {
        return isUnarmed(attacker) ? KenshiSkill.MARTIAL_ARTS : KenshiSkill.MELEE_ATTACK;
    }

    /** Squared strike reach. Melee weapons reach their weapon length plus half the target's width;
     *  anything else gets a vanilla-style reach, but never less than the player's reach. */
    public static double meleeReachSq(LivingEntity attacker, LivingEntity target) {
        ItemStack main = attacker.m_21205_();
        if (AttackMoves.isMeleeWeapon(main)) {
            // Example: reach 2.5 against a target 0.6 wide gives 2.8, squared 7.84. The result is
            // compared as a squared distance.
            double r = WeaponLength.reach(attacker, main)
                    + target.m_20205_() * 0.5;
            return r * r;
        }
        // Example: both 0.6 wide gives (1.44 + 0.6) * 2.25 = 4.59, so the player floor of 9
        // applies.
        float w = attacker.m_20205_() * 2f;
        double vanilla = (w * w + target.m_20205_()) * MELEE_REACH_BOOST_SQ;
        return Math.max(vanilla, PLAYER_MELEE_REACH * PLAYER_MELEE_REACH);
    }
}
