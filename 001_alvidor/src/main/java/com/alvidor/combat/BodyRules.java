package com.alvidor.combat;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import java.util.UUID;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Body rules — reads {@link LimbHealthData} and the Toughness skill and turns
 * limb state into physical consequences. Pure functions plus one applier; no
 * tick loop.
 *
 *   • one leg unusable   → LIMP (move at 58%). Both unusable → CRAWL (28%).
 *   • both arms unusable → can't swing.
 *   • knocked out        → can't swing or use an arm.
 */
public final class BodyRules {

    /** Limp / crawl speed multipliers (vs healthy 1.0). */
    public static final double LIMP_MULT  = 0.58;
    /**
     * Both multipliers reach the attribute as MULTIPLY_TOTAL deltas in applyLegSpeed: 0.58 becomes
     * -0.42 and 0.28 becomes -0.72.
     */
    public static final double CRAWL_MULT = 0.28;
    /**
     * 600 ticks is 30 seconds at the standard 20 ticks per second.
     */
    public static final long COMBAT_REGEN_SUPPRESS_TICKS = 600L;

    private BodyRules() {}

    public enum Legs { OK, LIMP, CRAWL }

    /** Toughness skill level. */
    public static int toughness(LivingEntity e) {
        return EntitySkills.get(e, KenshiSkill.TOUGHNESS);
    }

    /** Live limb data, or null when the entity has none. */
    public static LimbHealthData limbs(LivingEntity e) {
        return FirstAid.limbsOf(e);
    }

    /** Knocked out, judged from the limb data and Toughness. */
    public static boolean isDown(LivingEntity e) {
        LimbHealthData l = limbs(e);
        return l != null && l.isDown(toughness(e));
    }

    public static Legs legs(LivingEntity e) {
        LimbHealthData l = limbs(e);
        // Downed, dead or limbless entities report OK, so speedMult stays 1.0 and no crawl
        // slow-down applies to them.
        if (l == null || isDown(e) || l.isDead()) return Legs.OK;
        boolean r = l.isUsable(LimbType.RIGHT_LEG);
        boolean lg = l.isUsable(LimbType.LEFT_LEG);
        if (!r && !lg) return Legs.CRAWL;
        return (r && lg) ? Legs.OK : Legs.LIMP;
    }

    /** Multiplier to apply to movement this tick. 1.0 when healthy/downed/n-a. */
    public static double speedMult(LivingEntity e) {
        return switch (legs(e)) {
            case OK    -> 1.0;
            case LIMP  -> LIMP_MULT;
            case CRAWL -> CRAWL_MULT;
        };
    }

    /** Whether the entity can throw a swing at all (≥1 usable arm and not downed). */
    public static boolean canSwing(LivingEntity e) {
        LimbHealthData l = limbs(e);
        // No limb data means no restriction; canUseArm follows the same rule.
        if (l == null) return true;
        // Checked before arm usability so a knocked-out entity with healthy arms still can't
        // swing.
        if (isDown(e)) return false;
        return l.isUsable(LimbType.RIGHT_ARM) || l.isUsable(LimbType.LEFT_ARM);
    }

    /**
     * Whether the combatant can use swing combat at all right now. Unlike
     * {@link #canSwing} (arm usability), this folds in the body's situation:
     * riding, sleeping, downed, crawling, deep in water or in a pose that
     * rules out fighting.
     */
    public static boolean canUseSwingCombat(LivingEntity e) {
        if (e.m_20159_()) return false;
        if (e.m_5803_()) return false;
        if (isDown(e)) return false;
        if (legs(e) == Legs.CRAWL) return false;
        // In water deeper than the entity can wade.
        if (e.m_20069_()
                && e.m_204036_(FluidTags.f_13131_) > e.m_20204_()) return false;

        // No fighting while seated / swimming / gliding / asleep.
        Pose pose = e.m_20089_();
        if (pose == Pose.SITTING
                || pose == Pose.SWIMMING
                || pose == Pose.FALL_FLYING
                || pose == Pose.SLEEPING) return false;
        // KenshiMobBase also carries its own crawling / asleep flags.
        return !(e instanceof KenshiMobBase mob)
                || (!mob.isCrawling() && !mob.isAsleep());
    }

    /** Whether a specific arm is usable. */
    public static boolean canUseArm(LivingEntity e, LimbType arm) {
        LimbHealthData l = limbs(e);
        if (l == null) return true;
        if (isDown(e)) return false;
        return l.isUsable(arm);
    }

    /**
     * Applies {@link #speedMult} to the entity's movement speed via a stable
     * modifier (removed + re-added only when the multiplier changes, so it is
     * idempotent and harmless when the entity has no leg damage). Returns true
     * when the modifier changed. No-op when the attribute is missing.
     */
    public static boolean applyLegSpeed(LivingEntity e, UUID modId) {
        AttributeInstance attr = e.m_21051_(Attributes.f_22279_);
        if (attr == null) return false;
        // MULTIPLY_TOTAL scales speed by (1 + want), so LIMP gives want = -0.42 and a healthy
        // entity gives 0.
        double want = speedMult(e) - 1.0; // MULTIPLY_TOTAL delta from base
        AttributeModifier mod = attr.m_22111_(modId);
        double have = mod == null ? 0.0 : mod.m_22218_();
        // The tolerance absorbs float drift, so an unchanged multiplier never triggers a remove
        // and re-add on every call.
        if (Math.abs(have - want) <= 0.0001) return false;
        // The old modifier goes first because an attribute holds at most one modifier per UUID.
        if (mod != null) attr.m_22120_(modId);
        // A healthy entity is left with no modifier at all, so the next call reads have = 0.0 and
        // matches.
        if (want != 0.0) {
            attr.m_22118_(new AttributeModifier(modId, "alvidor.crippled",
                    want, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        return true;
    }

    /** Map the swing hand to an arm (main-hand → right). */
    public static LimbType armOf(InteractionHand hand) {
        // Every hand other than MAIN_HAND maps to the left arm.
        return hand == InteractionHand.MAIN_HAND ? LimbType.RIGHT_ARM : LimbType.LEFT_ARM;
    }
}
