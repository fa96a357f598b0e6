package com.alvidor.entity.ai.goal.crazy;

import com.alvidor.combat.amputation.SeveredLimbEntity;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;

import java.util.EnumSet;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Crazy trait — at critical arm HP, aggressively throw the arm at the enemy.
 *
 * AI:
 *   1. Fires when target alive; checks right arm and left arm separately.
 *   2. An arm qualifies if it is not amputated, not prosthetic, and its HP fraction
 *      is below THRESHOLD (0.5 = below half max HP).
 *   3. On trigger: 35-tick windup → SeveredLimbEntity thrown at target.
 *   4. Sets the arm HP to just below its sever threshold when throwing.
 *   5. Max one right-arm throw and one left-arm throw per goal instance (rArmFired/lArmFired).
 */
public class CriticalArmThrowGoal<T extends KenshiMobBase> extends Goal {

    /**
     * Strictly below: hp 9 of 20 (0.45) qualifies, but hp 10 of 20 (0.5) does not.
     */
    private static final float THRESHOLD = 0.50F;
    private static final int   WINDUP    = 35;

    private final T mob;
    private LimbType armToThrow = null;
    private int windupTimer = 0;
    /**
     * These flags are never cleared, so each arm can be thrown at most once for the life of this
     * goal instance.
     */
    private boolean rArmFired = false;
    private boolean lArmFired = false;

    public CriticalArmThrowGoal(T mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity tgt = mob.m_5448_();
        if (tgt == null || !tgt.m_6084_()) return false;
        // There is no cooldown here; the fired flags are the only limit on repeats.
        if (mob.f_19797_ % 10 != 0) return false;

        LimbHealthData limbs = mob.getLimbs();

        // The right arm is checked first, so when both are critical it is thrown before the left.
        if (!rArmFired && isCritical(limbs, LimbType.RIGHT_ARM)) {
            armToThrow = LimbType.RIGHT_ARM;
            return true;
        }
        if (!lArmFired && isCritical(limbs, LimbType.LEFT_ARM)) {
            armToThrow = LimbType.LEFT_ARM;
            return true;
        }
        return false;
    }

    private boolean isCritical(LimbHealthData limbs, LimbType limb) {
        if (limbs.isAmputated(limb)) return false;
        // Prosthetic limbs are never thrown.
        if (limbs.isProsthetic(limb)) return false;
        float hp  = limbs.getHp(limb);
        float max = limbs.getMaxHp(limb);
        // Guards the division below, so a zero or negative max never yields an infinite or NaN
        // fraction.
        if (max <= 0f) return false;
        return hp / max < THRESHOLD;
    }

    @Override
    public boolean m_8045_() {
        return windupTimer > 0;
    }

    @Override
    public void m_8056_() {
        windupTimer = WINDUP;
        mob.locomotion.hold(); // arm-throw windup: stand still.
    }

    @Override
    public void m_8037_() {
        LivingEntity tgt = mob.m_5448_();
        if (tgt != null) mob.m_21563_().m_24960_(tgt, 30f, 30f);

        if (windupTimer == WINDUP) {
            mob.m_9236_().m_5594_(null, mob.m_20183_(),
                    SoundEvents.f_12381_, mob.m_5720_(), 1.2F, 0.4F);
        }

        windupTimer--;
        if (windupTimer > 0) return;

        LivingEntity target = mob.m_5448_();
        if (target == null || armToThrow == null) return;

        // Drop arm HP to just below sever threshold.
        LimbHealthData limbs = mob.getLimbs();
        float threshold = limbs.severThreshold(armToThrow);
        // Example: with a sever threshold of 6 the arm is set to 5. The change is written back
        // through setLimbs below.
        limbs.setHp(armToThrow, threshold - 1f);
        mob.setLimbs(limbs);

        // Spawn the arm entity flying toward the target.
        SeveredLimbEntity arm = KenshiEntities.SEVERED_LIMB.get().m_20615_(mob.m_9236_());
        // If the entity cannot be created, the arm HP is still lowered and the arm is still marked
        // as fired.
        if (arm != null) {
            arm.m_6027_(mob.m_20185_(), mob.m_20188_() - 0.3, mob.m_20189_());
            arm.setLimbType(armToThrow);
            arm.setMobVariant(SeveredLimbEntity.variantFor(mob));
            Vec3 dir = target.m_146892_().m_82546_(mob.m_146892_()).m_82541_();
            double spd = 1.6;
            // Example: a level target due east gives velocity (1.6, 0.2, 0).
            arm.throwWith(mob, dir.f_82479_ * spd, dir.f_82480_ * spd + 0.2, dir.f_82481_ * spd, 9.0F);
            mob.m_9236_().m_7967_(arm);
        }

        if (armToThrow == LimbType.RIGHT_ARM) rArmFired = true;
        else lArmFired = true;

        mob.m_9236_().m_5594_(null, mob.m_20183_(),
                SoundEvents.f_12018_, mob.m_5720_(), 1.0F, 0.5F);
        // Cleared so the next start check must pick an arm again.
        armToThrow = null;
    }

    @Override
    public void m_8041_() {
        // Only the timer is reset. The fired flags persist, and armToThrow is overwritten by the
        // next start check.
        windupTimer = 0;
    }

}
