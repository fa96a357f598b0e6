/*
 * Makes a mob with a live target flee when Mind.willToSurvive is at least ENTER and
 * Mind.aggression is below 0.70. It keeps fleeing while the will stays above EXIT, for at most
 * MAX_FLEE_TICKS. Every 20 ticks it tries three headings 16 blocks out, straight away from the
 * threat and 45° to either side, and walks toward the one FactionBlackboard rates least dangerous.
 */
package com.alvidor.entity.ai.goal;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.factions.FactionBlackboard;
import com.alvidor.mob.combat.Mind;
import com.alvidor.talk.TalkHooks;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Flees from a fight while the will to survive is high and aggression is low.
 */
public class SurvivalRetreatGoal extends Goal {

    public static final float ENTER = 0.80F;
    /**
     * The gap between ENTER and EXIT keeps the mob fleeing as the will drops from 0.80 toward
     * 0.50, instead of flickering at a single threshold.
     */
    public static final float EXIT = 0.50F;

    private static final int MAX_FLEE_TICKS = 300;

    private final KenshiMobBase mob;
    private int fleeTicks = 0;
    private int repath = 0;

    public SurvivalRetreatGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    /**
     * Моб под чужим управлением: у хозяина, верхом, в осаде или на лечении.
     */
    private boolean managed() {
        return mob.getOwnerUUID().isPresent()
                || mob.m_20159_()
                || mob.siege().directed(mob.m_9236_().m_46467_())
                || mob.medRestBed != null;
    }

    @Override
    public boolean m_8036_() {
        if (mob.isDown() || managed()) {
            return false;
        }
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) {
            return false;
        }
        return Mind.willToSurvive(mob) >= ENTER && Mind.aggression(mob) < 0.70F;
    }

    @Override
    public boolean m_8045_() {
        // fleeTicks must exceed 300 before this stops the run.
        if (mob.isDown() || managed() || fleeTicks > MAX_FLEE_TICKS) {
            return false;
        }
        return Mind.willToSurvive(mob) > EXIT;
    }

    @Override
    public void m_8056_() {
        fleeTicks = 0;
        repath = 0;
        // TalkHooks.onFlee fires once per run, at start.
        TalkHooks.onFlee(mob);
        mob.m_6710_(null);
        mob.m_6858_(true);
    }

    @Override
    public void m_8041_() {
        fleeTicks = 0;
        mob.m_6858_(false);
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        fleeTicks++;
        if (--repath > 0) {
            return;
        }
        repath = 20; // 1s

        LivingEntity threat = mob.m_21188_();
        Vec3 away;
        if (threat != null && threat.m_6084_()) {
            away = mob.m_20182_().m_82546_(threat.m_20182_()).m_82541_();
        } else {
            // Угрозы нет - бежим назад, откуда смотрим.
            away = Vec3.m_82498_(0f, mob.m_146908_() + 180f).m_82541_();
        }

        FactionBlackboard fb = FactionBlackboard.of(mob.getFactionId());
        Vec3 best = null;
        float bestDanger = Float.MAX_VALUE;
        // Три направления прочь от угрозы (±45°), берём наименее опасное.
        for (int i = -1; i <= 1; i++) {
            // i of -1, 0 and 1 rotates away by -45°, 0° and +45°. The strict < keeps the first
            // minimum, so with equal danger the -45° heading wins.
            Vec3 dir = away.m_82524_((float) (i * Math.PI / 4.0));
            Vec3 cand = mob.m_20182_().m_82549_(dir.m_82490_(16.0));
            float danger = fb.dangerAt(BlockPos.m_274446_(cand));
            if (danger < bestDanger) {
                bestDanger = danger;
                best = cand;
            }
        }
        // best stays null only when no candidate scores below Float.MAX_VALUE.
        if (best != null) {
            // Only x and z of the chosen point are used; y stays at the mob's own height.
            mob.locomotion.request(new MoveIntent(
                    new Vec3(best.f_82479_, mob.m_20186_(), best.f_82481_),
                    Urgency.COMBAT, 1.3)
                    .withGapJump(true)
                    .withSteering(false));
        }
    }
}
