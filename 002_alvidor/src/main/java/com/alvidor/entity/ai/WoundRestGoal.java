package com.alvidor.entity.ai;

import com.alvidor.combat.FirstAid;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Sit-and-mend: when the mob is idle and carries at least {@link #MIN_WOUNDS} of yellow and blunt damage
 * across its non-mechanical limbs, it sits down and recovers through {@link LimbHealthData#bedRest}.
 * A mob with an owner only rests while that owner is within 10 blocks and standing still.
 */
public class WoundRestGoal extends Goal {

    /** Wounds needed before a rest kicks in. */
    private static final float MIN_WOUNDS = 12f;
    /** Multiplier passed to {@link LimbHealthData#bedRest}. */
    private static final float REST_MULT = 1.5f;

    private final KenshiMobBase mob;
    private int left; // ticks remaining in this sit
    private int cooldown;
    // Owner stillness: stamp a fresh observation at most every 10 ticks and compare to the previous one.
    private int ownerPrevAt;
    private Vec3 ownerPrev;

    public WoundRestGoal(KenshiMobBase mob) {
        this.mob = mob;
        // LOOK is not claimed, so look goals can still run while sitting.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        // The cooldown only counts down when this start check is polled.
        if (cooldown > 0) { cooldown--; return false; }
        if (!GoalTicks.every(mob, 20)) return false; // poll the wound scan at 1 Hz
        if (!ready()) return false;
        return restable() >= MIN_WOUNDS && mob.m_21573_().m_26571_()
            && mob.m_20096_() && mob.m_20089_() == Pose.STANDING;
    }

    /** Summed yellow + blunt across all limbs (excluding mechanicals); at least 12 is the rest gate. */
    private float restable() {
        LimbHealthData limbs = mob.getLimbs();
        float sum = 0f;
        for (LimbType lt : LimbType.values())
            if (!FirstAid.isMechanicalLimb(mob, lt)) sum += limbs.getYellowHp(lt) + limbs.getBluntDamage(lt);
        return sum;
    }

    /**
     * Idle predicate, also used by {@link #m_8045_}. A mob with an owner additionally needs the owner
     * nearby and standing still; this updates the owner position sample.
     */
    private boolean ready() {
        if (mob.m_5448_() != null || mob.isDown() || mob.isInDialog() || mob.m_20069_() || mob.m_20159_()) return false;
        // No rest within 200 ticks (10 s) of last being hurt by a mob.
        if (mob.f_19797_ - mob.m_21213_() < 200) return false;
        if (mob.getOwnerUUID().isPresent()) { // follower: the owner standing still is the resting cue
            if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
            Entity owner = sl.m_8791_(mob.getOwnerUUID().get());
            // Squared distance; 100 is 10 blocks.
            if (owner == null || owner.m_20280_(mob) > 100D) return false;
            Vec3 now = owner.m_20182_();
            // Still means the owner moved under 0.3 blocks (0.09 squared) since the stored sample;
            // e.g. a 0.2 block shift gives 0.04 and counts as still. With no sample yet the first
            // check always fails.
            boolean still = ownerPrev != null && now.m_82557_(ownerPrev) < 0.09;
            // The sample is refreshed after the comparison, and at most every 10 ticks.
            if (mob.f_19797_ - ownerPrevAt >= 10) { ownerPrev = now; ownerPrevAt = mob.f_19797_; }
            if (!still) return false;
        }
        return true;
    }

    /**
     * Continue predicate: re-checks {@link #ready()} every 10 ticks and keeps the sit while wounds remain.
     */
    @Override
    public boolean m_8045_() {
        // Ends when the sit time runs out or the mob was hurt by a mob within the last 10 ticks.
        if (left <= 0 || mob.f_19797_ - mob.m_21213_() < 10) return false;
        if (GoalTicks.every(mob, 10) && !ready()) return false; // throttled idle check
        // Starting needs 12 wounds but continuing only needs more than 0.5, so a sit runs until
        // nearly healed instead of stopping just below the start gate.
        return restable() > 0.5f; // stop once nearly healed
    }

    @Override
    public void m_8056_() {
        left = 600 + mob.m_217043_().m_188503_(600); // 30-60 s
        mob.m_21573_().m_26573_();
        mob.m_20124_(Pose.SITTING);
    }

    @Override
    public void m_8037_() {
        left--;
        mob.locomotion.hold(); // hold position while sitting
        // Mend once per second.
        if (GoalTicks.every(mob, 20)) {
            LimbHealthData limbs = mob.getLimbs();
            // The limbs are written back only when bedRest reports a change.
            if (limbs.bedRest(REST_MULT, lt -> !FirstAid.isMechanicalLimb(mob, lt))) mob.setLimbs(limbs);
        }
    }

    @Override
    public void m_8041_() {
        // Only undoes the sit, so a pose set elsewhere in the meantime is left alone.
        if (mob.m_20089_() == Pose.SITTING) mob.m_20124_(Pose.STANDING);
        cooldown = 200 + mob.m_217043_().m_188503_(200); // ready to rest again in 10-20 s
    }
}
