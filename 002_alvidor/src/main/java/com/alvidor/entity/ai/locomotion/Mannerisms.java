package com.alvidor.entity.ai.locomotion;

import com.alvidor.entity.KenshiGroundNavigation;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.KenshiSteering;
import com.alvidor.skills.KenshiSkill;

import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Small mechanical habits that make movement read as human: W-tapping after
 * a landed hit, an agility-based chance to jump when hurt by a living attacker,
 * and bhopping while sprinting at a target along a clear straight line.
 */
public final class Mannerisms {

    private final KenshiMobBase mob;

    /**
     * Fixed at creation: about half of all mobs bhop.
     */
    private final boolean bhopper;

    private int wTap;

    public Mannerisms(KenshiMobBase mob) {
        this.mob = mob;
        RandomSource r = mob.m_217043_();
        this.bhopper = r.m_188501_() < 0.5f;
    }

    /** True while this mob is mid W-tap. */
    public boolean wTapping() { return wTap > 0; }

    /** Call when this mob's hit lands — may start a W-tap for the next few ticks. */
    public void onHitLanded() {
        if (mob.m_217043_().m_188501_() < 0.7f) {
            // 70% chance per landed hit. The tap lasts 3..5 ticks.
            wTap = 3 + mob.m_217043_().m_188503_(3);
        }
    }

    public void onHurt(DamageSource source) {
        if (!(source.m_7639_() instanceof LivingEntity) || !mob.m_20096_()
                || mob.isDown()) return;
        if (traversing() || mob.m_20069_()) return; // no jump while traversing or in water
        int agi = mob.getSkillLevel(KenshiSkill.AGILITY);
        // The chance is agility × 0.3%: agility 50 gives 15%, and 334 or more always jumps.
        if (mob.m_217043_().m_188501_() < agi * 0.003f) {
            mob.m_21569_().m_24901_();
        }
    }

    public void tick() {
        if (wTap > 0) {
            wTap--;
            // Sprint is turned off on every tap tick. Nothing here turns it back on.
            mob.m_6858_(false); // drop sprint for the tap
        }

        if (bhopper && !mob.isDown() && !mob.m_20069_() && !mob.m_20159_()
                && mob.m_5448_() != null && mob.m_20096_() && mob.m_20142_()
                && wTap == 0 && !traversing() && mob.locomotion.isRunningNow()) {
            // Bhop when moving fast and the 7 blocks ahead are clear.
            Vec3 v = mob.m_20184_();
            double h = v.m_165924_();
            // Below 0.18 horizontal speed there is no bhop.
            if (h > 0.18) {
                Vec3 ahead = mob.m_20182_().m_82520_(v.f_82479_ / h * 7.0, 0, v.f_82481_ / h * 7.0);
                if (KenshiSteering.straightClear(mob, ahead, 7.0)) {
                    mob.m_21569_().m_24901_();
                }
            }
        }
    }

    private boolean traversing() {
        return mob.m_21573_() instanceof KenshiGroundNavigation kn && kn.isTraversing();
    }
}
