/*
 * Runs a goal in which a mob carries out a timed sequence: it walks to a knocked-out teammate,
 * winds up, flings that teammate at its current target, and then deals the teammate blunt damage.
 * The start check picks the ally and stores it in pickedAlly. The start method moves the phase to
 * APPROACH. Each tick then dispatches on phase: APPROACH, then WINDUP, then AWAIT. Every exit path
 * goes through m_8041_, which sets phase back to IDLE, clears the ally and restarts the cooldown;
 * that ends the continue check at m_8045_.
 */
package com.alvidor.entity.ai.goal.crazy;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.GoalTicks;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Crazy: walk up to a nearby KNOCKED-OUT ally of the same team and throw it
 * toward the current target. The thrown ally takes blunt damage once it has
 * had time to land.
 */
public class ThrowAllyGoal<T extends KenshiMobBase> extends Goal {

    private enum Phase { IDLE, APPROACH, WINDUP, AWAIT }

    /**
     * Ticks of the start check that must pass before the goal tries again, counted from
     * construction and from each reset in m_8041_.
     */
    private static final int COOLDOWN = 120;
    private static final int WINDUP = 45;   // ~2.25s (20 ticks/s)

    private final T mob;
    private int cooldown = COOLDOWN;
    private Phase phase = Phase.IDLE;
    private int windupTimer = 0;
    private int landTimer = 0;
    private KenshiMobBase pickedAlly = null;

    private static final int AWAIT_LAND = 60;

    public ThrowAllyGoal(T mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The cooldown drops on every call, so the first 119 calls after a reset fail before any
        // other check runs.
        if (--cooldown > 0) {
            return false;
        }
        if (!GoalTicks.every(mob, 10)) {
            return false;
        }

        LivingEntity tgt = mob.m_5448_();
        if (tgt == null || !tgt.m_6084_()) {
            return false;
        }

        // Only sometimes go for it.
        if (mob.getRng().m_188501_() > 0.65f) {
            return false;
        }

        pickedAlly = findKoAlly();
        return pickedAlly != null;
    }

    @Override
    public boolean m_8045_() {
        return phase != Phase.IDLE && pickedAlly != null;
    }

    @Override
    public void m_8056_() {
        phase = Phase.APPROACH;
        // The first move target is where the ally lay when the goal started. tickApproach
        // re-requests the move toward the ally's current spot and gives up after COOLDOWN ticks.
        mob.locomotion.request(
                new MoveIntent(pickedAlly.m_20182_(), Urgency.COMBAT, 1.3).withSteering(false));
        // landTimer doubles as the approach give-up counter here. With COOLDOWN it allows 120
        // approach ticks.
        landTimer = COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (pickedAlly == null || pickedAlly.m_213877_()) {
            m_8041_();
            return;
        }

        switch (phase) {
            case APPROACH -> tickApproach();
            case WINDUP   -> tickWindup();
            case AWAIT    -> tickAwait();
            default       -> {}
        }
    }

    private void tickApproach() {
        // The approach is abandoned if the ally gets up, or once the 120-tick budget runs out.
        if (!pickedAlly.isKnockedOut() || --landTimer <= 0) {
            m_8041_();
            return;
        }
        // m_20280_ is squared distance, so 4.0 means 2 blocks. While farther away, the move is
        // re-requested only on ticks where GoalTicks.every passes.
        if (mob.m_20280_(pickedAlly) >= 4.0 && GoalTicks.every(mob, 10)) {
            mob.locomotion.request(
                    new MoveIntent(pickedAlly.m_20182_(), Urgency.COMBAT, 1.3).withSteering(false));
        }
        if (mob.m_20280_(pickedAlly) < 4.0) {
            mob.locomotion.hold();
            phase = Phase.WINDUP;
            windupTimer = WINDUP;
            mob.m_9236_().m_5594_(null, mob.m_20183_(),
                    SoundEvents.f_12316_, mob.m_5720_(), 1.2F, 0.6F);
        }
    }

    private void tickWindup() {
        LivingEntity tgt = mob.m_5448_();
        if (tgt != null) {
            mob.m_21563_().m_24960_(tgt, 30.0F, 30.0F);
        }

        // This holds only on the first windup tick, because the timer is set to WINDUP and then
        // decremented below.
        if (windupTimer == WINDUP) {
            mob.m_9236_().m_5594_(null, mob.m_20183_(),
                    SoundEvents.f_12316_, mob.m_5720_(), 1.3F, 0.5F);
        }

        // Counting from 45, the throw happens on the 45th windup tick.
        if (--windupTimer > 0) {
            return;
        }

        // Launch the ally toward the enemy.
        LivingEntity target = mob.m_5448_();
        if (target == null) {
            m_8041_();
            return;
        }

        // The unit vector runs from the ally to the target. Only its horizontal parts are used,
        // scaled by 1.3, with a fixed upward 0.7. For a target due east this gives a velocity of
        // (1.3, 0.7, 0).
        Vec3 throwDir = target.m_20182_().m_82546_(pickedAlly.m_20182_()).m_82541_();
        pickedAlly.m_20334_(throwDir.f_82479_ * 1.3, 0.7, throwDir.f_82481_ * 1.3);
        pickedAlly.f_19864_ = true;

        mob.m_9236_().m_5594_(null, mob.m_20183_(),
                SoundEvents.f_12314_, mob.m_5720_(), 1.0F, 0.8F);

        // Let the flight happen before we apply the blunt hit.
        phase = Phase.AWAIT;
        // The damage lands on the 60th AWAIT tick after launch.
        landTimer = AWAIT_LAND;
    }

    private void tickAwait() {
        if (--landTimer > 0) {
            return;
        }

        // Blunt damage to the thrown ally after it has had time to fly.
        DamageSource src = mob.m_9236_().m_269111_().m_269333_(mob);
        pickedAlly.m_6469_(src, 5.0f);

        mob.m_9236_().m_5594_(null, pickedAlly.m_20183_(),
                SoundEvents.f_12314_, mob.m_5720_(), 1.5F, 0.5F);

        m_8041_();
    }

    @Override
    public void m_8041_() {
        phase = Phase.IDLE;
        cooldown = COOLDOWN;
        pickedAlly = null;
        windupTimer = 0;
        landTimer = 0;
    }

    private KenshiMobBase findKoAlly() {
        mob.m_20191_().m_82400_(5.0);
        // Candidates come from a box grown by 8 blocks. A team id of 0 rules out every candidate,
        // and one match is chosen at random.
        List<KenshiMobBase> nearby = mob.m_9236_().m_6443_(
                KenshiMobBase.class,
                mob.m_20191_().m_82400_(8.0),
                e -> e != mob
                        && e.isKnockedOut()
                        && e.getTeamId() == mob.getTeamId()
                        && mob.getTeamId() != 0
        );

        if (nearby.isEmpty()) {
            return null;
        }

        return nearby.get(mob.getRng().m_188503_(nearby.size()));
    }
}
