package com.alvidor.mount;

import com.alvidor.animal.HorseBreed;
import com.alvidor.animal.HorsePose;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.combat.kenshi.GearEffects;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SidedSkills;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.Vec3;

/**
 * Horse riding dynamics: top speed, acceleration, steering, braking and armour drag.
 *
 * <ul>
 *   <li><b>Top speed</b> — {@code base × 43 × (0.6 + 0.55·riding) × drag}, where
 *       {@code drag = 1 − 0.01·min(20, armour)·breedLoad}; water cuts it to 40%.</li>
 *   <li><b>Acceleration</b> — {@code man × 0.0006 × (18 − v) × (11 + 12·riding)} per
 *       second, capped at top speed. Released throttle coasts down.</li>
 *   <li><b>Steering</b> — a turn-rate cap that falls off hyperbolically with speed,
 *       scaled by {@code (0.7 + 0.6·riding)·(0.55 + man/90)}. Velocity is always
 *       rebuilt along the body's yaw.</li>
 *   <li><b>Braking</b> — {@code maneuver × 0.16} m/s².</li>
 *   <li><b>Backward</b> — a fixed 0.9 m/s.</li>
 * </ul>
 */
public final class HorseRiding {

    private HorseRiding() {}

    /** Movement speed attribute → m/s. */
    private static final float ATTR_TO_MS = 43.0F;

    /** Backward speed in m/s. */
    private static final float BACK_SPEED = 0.9f;

    /** Coasting deceleration in m/s². */
    private static final float COAST = 2.0f;

    /** Riding skill (with gear bonuses) as 0..1. */
    public static float riding(LivingEntity rider) {
        // Skill level plus gear bonus, over 100, then kept within 0..1. For example, level 40 with
        // a gear bonus of 10 gives 0.5.
        return Mth.m_14036_((SidedSkills.level(rider, KenshiSkill.RIDING)
                + GearEffects.skill(rider, KenshiSkill.RIDING)) / 100f, 0f, 1f);
    }

    /** Per-horse maneuverability from jump strength: 25 … 55. */
    public static float maneuver(AbstractHorse horse) {
        // Jump strength 0.4 maps to 25 and 1.0 maps to 55, and values outside that range stay at
        // the ends. For example, 0.7 gives 40.
        return 25f + 30f * Mth.m_14036_(((float) horse.m_30626_() - 0.4F) / 0.6F, 0f, 1f);
    }

    /** Top speed in m/s. */
    public static float topSpeed(AbstractHorse horse, LivingEntity rider) {
        // Example: an attribute of 0.3 gives 12.9 m/s. Riding 0.5 multiplies that by 0.875, giving
        // about 11.3. Armour 10 at breed load 1 then multiplies it by 0.9, giving about 10.2.
        float base = (float) horse.m_21133_(Attributes.f_22279_) * ATTR_TO_MS;
        base *= 0.6f + 0.55f * riding(rider);
        HorseBreed b = HorseBreed.of(horse);
        // Armour above 20 counts as 20, so at load 1 drag never falls below 0.8. An unknown breed
        // uses load 1.
        base *= 1.0f - 0.01f * Math.min(20, rider.m_21230_()) * (b == null ? 1.0f : b.armorLoad);
        if (horse.m_20069_()) base *= 0.4f;
        return base;
    }

    /** Max steering per tick (degrees of yaw). */
    public static float turnPerTick(float speed, LivingEntity rider, float man) {
        // 10° at standstill, 5° at 8 m/s and 2.5° at 24 m/s. The absolute value makes reversing
        // turn as fast as going forward.
        float D = 10f / (1f + Math.abs(speed) / 8f);     // hyperbolic falloff with speed
        // With riding 0.5 and maneuver 40 the scale is about 1.0, so a standing horse turns about
        // 10° per tick.
        return D * (0.70F + 0.60F * riding(rider))
                * (0.55f + man / 90f);
    }

    /** Deceleration in m/s². */
    public static float brake(float man) {
        return 0.16f * man;
    }

    /**
     * Tick one horse's ground state. {@code forward}: +1 throttle, −1 backward,
     * 0 release. {@code strafe}: ±1 turn. Returns the new speed (m/s).
     */
    public static float tick(AbstractHorse horse, LivingEntity rider,
                             float forward, float strafe, float speed) {
        return tick(horse, rider, forward, strafe, speed,
                topSpeed(horse, rider), maneuver(horse), horse.m_30622_());
    }

    /**
     * Tick with precomputed top speed, maneuverability and standing state.
     */
    public static float tick(Mob horse, LivingEntity rider,
                             float forward, float strafe, float speed,
                             float top, float man, boolean standing) {
        // One tick is 0.05 s, so every per-second rate below is multiplied by this.
        float dt = 0.05F;
        float s = speed;
        // Throttle gain per tick is man·0.0006·(18−s)·(11+12·riding)·0.05. With man 40 and riding
        // 0.5 that is about 0.37 m/s from rest. The gain is zero at 18 m/s, so a top speed above
        // 18 is never reached under throttle.
        if (standing) {
            s = 0f;
        } else if (forward > 0) {
            // brake out of reverse, otherwise accelerate asymptotically up to top speed
            if (s < 0) s = Math.min(0f, s + brake(man) * dt);
            else s = Math.min(top,
                    s + man * 0.0006f * Math.max(0f, 18f - s)
                            * (11f + 12f * riding(rider)) * dt);
        } else if (forward < 0) {
            // Reverse first brakes forward motion at 0.16·man, for example 0.32 m/s per tick at
            // maneuver 40. Once speed is 0.05 or less, it jumps straight to −0.9.
            s = s > 0.05F ? Math.max(0f, s - brake(man) * dt) : -0.9f;
        } else {
            // coast
            s = s > 0 ? Math.max(0f, s - COAST * dt) : Math.min(0f, s + 0.4f);
        }
        // Throttle already caps at top, so this only acts when coasting or reversing. Stacked with
        // coasting, a horse above top speed loses 0.3 m/s per tick.
        if (s > top) s = Math.max(top, s - 4f * dt);     // slow decay down to top speed

        // The turn rate uses this tick's updated speed. Positive strafe lowers yaw.
        if (strafe != 0f) {
            // velocity below is always rebuilt from this yaw
            float yaw = horse.m_146908_() - Math.signum(strafe) * turnPerTick(s, rider, man);
            horse.m_146922_(yaw);
            horse.f_20883_ = yaw;          // body rotation
            horse.f_20885_ = yaw;          // head and body read as one
        }

        // apply; the backward speed is set in the reverse branch
        float rad = horse.m_146908_() * 0.017453292F;
        Vec3 dm = horse.m_20184_();
        // m/s over 20 gives blocks per tick, so 10 m/s moves 0.5 blocks. Yaw 0 moves along +z. The
        // middle component is carried over unchanged.
        horse.m_20334_(-Mth.m_14031_(rad) * s / 20f, dm.f_82480_, Mth.m_14089_(rad) * s / 20f);
        return s;
    }

    /**
     * A spear hit stops a horse moving at 5 m/s or more; a rider below half
     * riding skill may be thrown off and stunned.
     */
    public static void spearStop(LivingEntity victim) {
        // The spear may strike the horse itself or its rider.
        AbstractHorse h = victim instanceof AbstractHorse a ? a
                : victim.m_20202_() instanceof AbstractHorse m ? m : null;
        if (h == null || h.m_30622_()) return;
        if (HorsePose.groundSpeed(h) < 5.0f) return;
        h.m_247525_();
        LivingEntity rider = h.m_6688_();
        if (rider != null) {
            float r = riding(rider);
            // Chance is (0.5 − r)·1.2: 60% with no skill, 30% at r = 0.25.
            if (r < 0.50f && h.m_217043_().m_188501_() < (0.5f - r) * 1.2f) {
                rider.m_8127_();
                BlockDefence.stun(rider, 30);            // 30 ticks
            }
        }
    }

    /** Height of this mount's saddle top above its feet. */
    public static double saddleTop(AbstractHorse horse) {
        // Scales linearly: 1.34375 blocks at scale 1.0.
        return 1.34375 * modelScale(horse);
    }

    /** Horse's world scale. */
    public static float modelScale(AbstractHorse horse) {
        // Throws ClassCastException for a horse that is not a KenshiAnimalEntity.
        return ((KenshiAnimalEntity) horse).worldScale();
    }

    /** Rider's hip height, scaled by the rider's model height scale. */
    public static double hipHeight(LivingEntity rider) {
        // Riders that are not KenshiMobBase use scale 1, giving a hip height of 0.75.
        float ms = rider instanceof KenshiMobBase k
                ? k.getModelHeightScale() : 1.0f;
        return 0.75 * ms;
    }
}
