package com.alvidor.combat.limb;

import com.alvidor.combat.DamageNumbers;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * "Glancing blows": an aimed strike at a limb or the head has a chance to land
 * on the torso instead of the intended part.
 */
public final class Glance {
    private Glance() {}

    /**
     * Chance that an aimed arm or leg hit lands on the torso instead.
     */
    public static final float LIMB = 0.20f;   //!< aimed limb → torso
    public static final float HEAD = 0.35f;   //!< aimed head → chest

    /** Redirect destination: a hit leg becomes the stomach, everything else
     *  the chest. */
    public static LimbType torsoFor(LimbType hit) {
        // Legs redirect to the stomach; head and arms redirect to the chest.
        return (hit == LimbType.RIGHT_LEG || hit == LimbType.LEFT_LEG)
                ? LimbType.STOMACH : LimbType.CHEST;
    }

    /** Base redirect chance for an aimed hit. */
    public static float chance(LimbType hit) {
        if (hit == LimbType.HEAD) return HEAD;
        // Parts that are neither head nor limb have chance 0, so chest and stomach hits never
        // glance.
        return hit.isLimb ? LIMB : 0f;
    }

    /**
     * True for a strike from a live attacker other than the victim whose damage
     * source carries none of the excluded damage-type tags.
     */
    public static boolean aimed(DamageSource src, LivingEntity victim) {
        return src.m_7639_() instanceof LivingEntity attacker
                && attacker != victim
                && !src.m_269533_(DamageTypeTags.f_268415_)
                && !src.m_269533_(DamageTypeTags.f_268745_)
                && !src.m_269533_(DamageTypeTags.f_268549_);
    }

    /**
     * Roll the glance. Returns the limb the strike should actually land on:
     * {@code hit} itself when the blow connects as aimed, or the torso zone
     * ({@link #torsoFor}) when it glances off the intended part.
     */
    public static LimbType apply(LivingEntity victim, LimbType hit, DamageSource src) {
        float p = chance(hit);
        // A zero chance or an unaimed source exits before any random roll is drawn.
        if (p <= 0f || !aimed(src, victim)) return hit;
        // The blow glances only when the roll falls below p.
        if (victim.m_217043_().m_188501_() >= p) return hit;
        // The glance notice is sent only from a server level. The flag marks a head glance.
        if (victim.m_9236_() instanceof ServerLevel sl) {
            DamageNumbers.sendGlance(sl, victim, hit == LimbType.HEAD);
        }
        return torsoFor(hit);
    }
}
