/*
 * Scores how intact an entity is on a scale from 0 to 1 and turns that score into wounded checks.
 * KenshiMobBase mobs are judged only by their limb data, and other entities by the ratio of
 * m_21223_ to m_21233_. A null limb set or a non-positive maximum counts as full.
 */
package com.alvidor.combat;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;

import net.minecraft.world.entity.LivingEntity;

public final class Woundedness {

    private Woundedness() {}

    public static final float WOUNDED = 0.35F;

    public static float condition(LivingEntity e) {
        if (e instanceof KenshiMobBase km) return condition(km.getLimbs());
        float max = e.m_21233_();
        return max <= 0.0F ? 1.0F : clamp01(e.m_21223_() / max);
    }

    public static float condition(LimbHealthData l) {
        if (l == null) return 1.0F;
        if (l.isDead()) return 0.0F;
        // The lower of blood fraction and mean limb integrity wins, so blood at 60 of 100 with
        // limbs averaging 0.8 gives 0.6.
        float blood = l.getMaxBlood() <= 0.0F ? 1.0F : clamp01(l.getBlood() / l.getMaxBlood());
        return Math.min(blood, limbIntegrity(l));
    }

    private static float limbIntegrity(LimbHealthData l) {
        float sum = 0.0F;
        int n = 0;
        for (LimbType lt : LimbType.values()) {
            float max = l.getMaxHp(lt);
            // Limbs with no positive maximum are left out of the mean, and if none remain,
            // integrity counts as full.
            if (max <= 0.0F) continue;
            sum += clamp01(l.getNaturalHp(lt) / max);
            n++;
        }
        return n == 0 ? 1.0F : sum / n;
    }

    public static boolean isWounded(LivingEntity e) {
        return isWounded(e, WOUNDED);
    }

    public static boolean isWounded(LivingEntity e, float threshold) {
        // A crawling mob is wounded whatever its condition score or the threshold.
        if (e instanceof KenshiMobBase km && km.isCrawling()) return true;
        return condition(e) < threshold;
    }

    public static float hurtFraction(LivingEntity e) {
        return 1.0F - condition(e);
    }

    private static float clamp01(float v) {
        return v < 0.0F ? 0.0F : (v > 1.0F ? 1.0F : v);
    }
}
