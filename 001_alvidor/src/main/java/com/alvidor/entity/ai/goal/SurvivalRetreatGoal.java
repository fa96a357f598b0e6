package com.alvidor.entity.ai.goal;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.CombatMind;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.factions.FactionBlackboard;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Моб без хозяина бросает бой и бежит от угрозы туда, где по данным
 * {@link FactionBlackboard} наименее опасно, пока воля к жизни высока.
 */
public class SurvivalRetreatGoal extends Goal {

    /** Порог воли к жизни для начала бегства. */
    public static final float ENTER = 0.8f;
    /** Ниже этого порога бегство прекращается. */
    public static final float EXIT  = 0.5f;

    /**
     * Flight is cut off once fleeTicks exceeds this, after 301 ticks.
     */
    private static final int MAX_FLEE_TICKS = 300;

    private final KenshiMobBase mob;
    private int fleeTicks = 0;
    private int repath = 0;

    public SurvivalRetreatGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    /** Мобом уже управляет кто-то другой: хозяин, скакун, осада или лекарь. */
    private boolean managed() {
        return mob.getOwnerUUID().isPresent()
                || mob.m_20159_()
                || mob.siege().directed(mob.m_9236_().m_46467_())
                || mob.medRestBed != null;
    }

    @Override
    public boolean m_8036_() {
        if (mob.isDown() || managed()) return false;
        LivingEntity t = mob.m_5448_();
        if (t == null || !t.m_6084_()) return false;
        // Entry needs 0.8 but flight lasts until 0.5, so small swings do not toggle it. High
        // aggression blocks entry.
        return CombatMind.willToSurvive(mob) >= ENTER && CombatMind.aggression(mob) < 0.7f;
    }

    @Override
    public boolean m_8045_() {
        if (mob.isDown() || managed() || fleeTicks > MAX_FLEE_TICKS) return false;
        return CombatMind.willToSurvive(mob) > EXIT;
    }

    @Override
    public void m_8056_() {
        fleeTicks = 0;
        repath = 0;
        // Clearing the target also means canUse fails until a new live target appears.
        mob.m_6710_(null);   // больше не пытаемся драться
        mob.m_6858_(true);
    }

    @Override
    public void m_8041_() {
        // Reset here and in start, so every flight gets the full tick budget.
        fleeTicks = 0;
        mob.m_6858_(false);
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        fleeTicks++;
        // Repath is zeroed in start, so the first tick plans at once, then every 20 ticks.
        if (--repath > 0) return;
        repath = 20;

        // Бежим от последнего обидчика; если его нет — назад, от направления взгляда.
        LivingEntity threat = mob.m_21188_();
        // Without a live attacker, the direction is the opposite of the current yaw, with zero
        // pitch.
        net.minecraft.world.phys.Vec3 away = (threat != null && threat.m_6084_())
                ? mob.m_20182_().m_82546_(threat.m_20182_()).m_82541_()
                : net.minecraft.world.phys.Vec3.m_82498_(0, mob.m_146908_() + 180)
                        .m_82541_();

        // Лучшая точка по dangerAt в секторе "от угрозы" ±45°.
        FactionBlackboard board = FactionBlackboard.of(mob.getFactionId());
        net.minecraft.world.phys.Vec3 best = null;
        float bestDanger = Float.MAX_VALUE;
        // Three candidates 16 blocks out: -45°, 0° and +45° from the escape direction. Strict
        // less-than keeps the earliest on ties.
        for (int i = -1; i <= 1; i++) {
            net.minecraft.world.phys.Vec3 dir = away.m_82524_((float) (i * Math.PI / 4.0));
            net.minecraft.world.phys.Vec3 spot = mob.m_20182_().m_82549_(dir.m_82490_(16));
            float d = board.dangerAt(net.minecraft.core.BlockPos.m_274446_(spot));
            if (d < bestDanger) { bestDanger = d; best = spot; }
        }

        if (best != null) {
            mob.locomotion.request(new MoveIntent(
                    new net.minecraft.world.phys.Vec3(best.f_82479_, mob.m_20186_(), best.f_82481_),
                    Urgency.COMBAT, 1.3).withGapJump(true).withSteering(false));
        }
    }
}
