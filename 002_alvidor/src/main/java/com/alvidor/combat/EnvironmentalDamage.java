package com.alvidor.combat;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.kenshi.GearEffects;
import com.alvidor.combat.limb.LimbDamageHandler;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Environmental damage applied to every limb of the body.
 */
public final class EnvironmentalDamage {
    private EnvironmentalDamage() {}

    /**
     * Weather damage, reduced by the victim's weather protection, dealt as blunt damage to all limbs.
     */
    public static void weather(LivingEntity victim, float amount) {
        float ww = GearEffects.weather(victim);
        // Protection is a fraction of the amount. Example: protection 0.25 on 4 gives 3. At 1 or
        // more, nothing is dealt.
        float weatherAmount = amount * (1f - ww);
        if (weatherAmount > 0.001f) bluntAllLimbs(victim, weatherAmount);
    }

    /**
     * Deals the full amount to every present, non-mechanical limb.
     */
    public static void bluntAllLimbs(LivingEntity victim, float amount) {
        damageAllLimbs(victim, amount, false);
    }

    /**
     * Deals the full amount to every present limb, mechanical ones included.
     */
    public static void curseAllLimbs(LivingEntity victim, float amount) {
        damageAllLimbs(victim, amount, true);
    }

    private static void damageAllLimbs(LivingEntity victim, float amount, boolean includeMechanical) {
        LimbHealthData l = FirstAid.limbsOf(victim);
        // No limb data or an already-dead body means no damage, no flash and no number.
        if (l == null || l.isDead()) return;
        int hitCount = 0;
        for (LimbType lt : LimbType.values()) {
            if (!includeMechanical && FirstAid.isMechanicalLimb(victim, lt)) continue;
            // Torso parts (isLimb false) are never skipped as amputated.
            if (lt.isLimb && l.isAmputated(lt)) continue; // missing limbs take no damage
            // Blunt damage up to the limb's remaining room, the rest as cut damage.
            float bluntRoom = l.getMaxHp(lt) - l.getBluntDamage(lt);
            float bluntPart = Math.min(amount, Math.max(0, bluntRoom));
            float cutPart = amount - bluntPart;
            // Recorded before damaging so that justSevered can detect the transition to amputated.
            boolean wasAmp = l.isAmputated(lt);
            boolean wasPro = l.isProsthetic(lt);
            if (bluntPart > 0) l.damageLimb(lt, bluntPart, false, 1f);
            if (cutPart > 0) l.damageLimb(lt, cutPart, true, 1f);
            if (victim.m_9236_() instanceof ServerLevel sl && LimbDamageHandler.justSevered(l, lt, wasAmp))
                LimbDamageHandler.onLimbSevered(sl, victim, l, lt, wasPro, EntitySkills.get(victim, KenshiSkill.TOUGHNESS));
            hitCount++;
        }
        if (hitCount == 0) return;
        // Saved once after all limbs, with no single hit limb.
        KenshiCharacter.of(victim).saveLimbs(l, null);
        if (victim.m_9236_() instanceof ServerLevel sl) {
            sl.m_7605_(victim, (byte) 2); // hurt flash
            // The number shows the total dealt. Example: 2 on 7 limbs shows 14.
            DamageNumbers.send(sl, victim, amount * hitCount, null);
            if (includeMechanical) {
                sl.m_8767_(ParticleTypes.f_123765_, victim.m_20185_(),
                        victim.m_20186_() + victim.m_20206_() * 0.5, victim.m_20189_(),
                        6, 0.3, victim.m_20206_() * 0.4, 0.3, 0.01);
            } else {
                spawnAcidVapor(sl, victim);
            }
        }
    }

    /** Vapour particles around the victim's body. */
    private static void spawnAcidVapor(ServerLevel sl, LivingEntity victim) {
        double cx = victim.m_20185_(), cz = victim.m_20189_();
        double cy = victim.m_20186_() + victim.m_20206_() * 0.5;
        sl.m_8767_(ParticleTypes.f_123796_, cx, cy, cz, 10, 0.30, victim.m_20206_() * 0.4, 0.30, 0.03);
    }
}
