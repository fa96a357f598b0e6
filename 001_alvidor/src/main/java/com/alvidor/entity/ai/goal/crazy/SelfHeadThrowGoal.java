package com.alvidor.entity.ai.goal.crazy;

import com.alvidor.combat.amputation.SeveredLimbEntity;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.EnumSet;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Crazy trait — occasionally throws his own head at an enemy.
 *
 * State machine:
 *   IDLE → WINDUP → RETRIEVE → (restore) IDLE
 *
 * WINDUP (40 ticks):
 *   Plays a distinctive gurgle sound. After windup, sets head HP to just below
 *   its sever threshold and spawns a SeveredLimbEntity with LimbType.HEAD,
 *   thrown toward the target. Keeps a reference to the thrown head.
 *
 * RETRIEVE:
 *   After the throw, the mob moves toward the head's position. When close enough
 *   it "picks up" the head: discards the entity and restores the HEAD limb HP to
 *   40% of its max. If after 300 ticks the mob hasn't reached it, it gives up and
 *   just restores HP manually.
 *
 * Only one throw can be active at a time; cooldowns prevent spam.
 */
public class SelfHeadThrowGoal<T extends KenshiMobBase> extends Goal {

    private static final int COOLDOWN      = 80;
    private static final int WINDUP        = 40;
    private static final int RETRIEVE_TIME = 300;

    private enum Phase { IDLE, WINDUP, RETRIEVE }

    private final T mob;
    private Phase phase = Phase.IDLE;
    private int cooldown = COOLDOWN;
    private int windupTimer = 0;
    private int retrieveTimer = 0;
    private SeveredLimbEntity thrownHead = null;
    private Vec3 landPos = null;

    public SelfHeadThrowGoal(T mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // A throw left mid-retrieval bypasses the cooldown and always resumes, so the head HP is
        // restored. The cooldown is not decremented meanwhile.
        if (phase == Phase.RETRIEVE) return true;
        if (--cooldown > 0) return false;
        if (mob.f_19797_ % 10 != 0) return false;
        if (mob.m_5448_() == null || !mob.m_5448_().m_6084_()) return false;
        if (mob.m_20270_(mob.m_5448_()) > 14.0) return false;
        // Do not throw head if already missing it.
        if (mob.getLimbs().isAmputated(LimbType.HEAD)) return false;
        // Only a 1% chance per eligible check, and checks happen at most every 10 ticks, so head
        // throws are rare.
        return mob.getRng().m_188501_() < 0.01F;
    }

    @Override
    public boolean m_8045_() {
        return phase != Phase.IDLE;
    }

    @Override
    public void m_8056_() {
        // A resumed retrieval keeps its phase, timer and landing position; only IDLE enters the
        // windup.
        if (phase == Phase.IDLE) {
            phase = Phase.WINDUP;
            windupTimer = WINDUP;
            mob.locomotion.hold();
        }
    }

    @Override
    public void m_8037_() {
        switch (phase) {
            case WINDUP   -> tickWindup();
            case RETRIEVE -> tickRetrieve();
            default       -> {}
        }
    }

    private void tickWindup() {
        LivingEntity tgt = mob.m_5448_();
        if (tgt != null) mob.m_21563_().m_24960_(tgt, 30f, 30f);

        if (windupTimer == WINDUP) {
            mob.m_9236_().m_5594_(null, mob.m_20183_(),
                    SoundEvents.f_12554_, mob.m_5720_(), 0.7F, 1.8F);
        }
        windupTimer--;
        if (windupTimer > 0) return;

        // Throw the head.
        LivingEntity target = mob.m_5448_();
        // A lost target cancels the throw before any HP change.
        if (target == null) { reset(); return; }

        // Set head HP just below its sever threshold before spawning the thrown head.
        LimbHealthData limbs = mob.getLimbs();
        // HP is lowered even if the head entity fails to spawn. In that case landPos stays null,
        // so the next retrieve tick restores HP at once.
        limbs.setHp(LimbType.HEAD, limbs.severThreshold(LimbType.HEAD) - 1f);
        mob.setLimbs(limbs);

        SeveredLimbEntity head = KenshiEntities.SEVERED_LIMB.get().m_20615_(mob.m_9236_());
        if (head != null) {
            head.m_6027_(mob.m_20185_(), mob.m_20188_() - 0.2, mob.m_20189_());
            head.setLimbType(LimbType.HEAD);
            head.setMobVariant(SeveredLimbEntity.variantFor(mob));
            Vec3 dir = target.m_146892_().m_82546_(mob.m_146892_()).m_82541_();
            double spd = 1.4;
            head.throwWith(mob, dir.f_82479_ * spd, dir.f_82480_ * spd + 0.18, dir.f_82481_ * spd, 7.0F);
            mob.m_9236_().m_7967_(head);
            thrownHead = head;
        }

        phase = Phase.RETRIEVE;
        retrieveTimer = RETRIEVE_TIME;

        mob.m_9236_().m_5594_(null, mob.m_20183_(),
                SoundEvents.f_12381_, mob.m_5720_(), 1f, 0.7f + mob.getRng().m_188501_() * 0.3f);
    }

    private void tickRetrieve() {
        // Update landPos to where the head actually is (so we follow it if it rolls).
        if (thrownHead != null && !thrownHead.m_213877_()) {
            // Tracks the head while it exists; once it is removed, the last known position is kept
            // as the destination.
            landPos = thrownHead.m_20182_();
        }

        retrieveTimer--;
        // 300 ticks is 15 seconds at the standard 20 ticks per second.
        if (retrieveTimer <= 0 || landPos == null) {
            // Timed out — restore HP manually and clean up.
            restoreHead();
            reset();
            return;
        }

        double dist = mob.m_20275_(landPos.f_82479_, landPos.f_82480_, landPos.f_82481_);
        if (dist < 1.8) {
            // Close enough — pick up the head.
            restoreHead();
            // Remove the thrown projectile entity.
            if (thrownHead != null && !thrownHead.m_213877_()) {
                // Only discarded if still present, so a head already removed by something else is
                // not touched.
                thrownHead.m_146870_();
            }
            mob.m_9236_().m_5594_(null, mob.m_20183_(),
                    SoundEvents.f_12019_, mob.m_5720_(), 0.7F, 1.6F);
            reset();
            return;
        }

        // Re-requested every tick so the mob follows the head's latest position.
        mob.locomotion.request(new MoveIntent(landPos, Urgency.COMBAT, 1.4));
    }

    private void restoreHead() {
        LimbHealthData limbs = mob.getLimbs();
        // Regenerate head to 40% of its max HP (at least 1).
        float restore = Math.max(1.0F, limbs.getMaxHp(LimbType.HEAD) * 0.4F);
        limbs.setHp(LimbType.HEAD, restore);
        mob.setLimbs(limbs);
    }

    @Override
    public void m_8041_() {
        windupTimer = 0;
        // Stopping during RETRIEVE keeps the phase, timer and head reference, so the start check
        // can resume the retrieval.
        if (phase == Phase.WINDUP) {
            // Interrupted during windup — clean reset.
            reset();
        }
    }

    private void reset() {
        phase = Phase.IDLE;
        // The cooldown restarts only when a cycle finishes or the windup is interrupted.
        cooldown = COOLDOWN;
        thrownHead = null;
        landPos = null;
        retrieveTimer = 0;
    }
}
