/*
 * Lets the mob finish off a knocked-out enemy and fling its head. m_8036_ counts down the
 * cooldown, then picks the closest knocked-out, non-allied KenshiMobBase within a 7-block box.
 * m_8037_ then steps through the APPROACH and WINDUP phases. The victim, phase and timers are
 * shared by all these methods, and m_8041_ clears them: setting the phase to IDLE makes m_8045_
 * end the goal and restarts the 80-tick cooldown.
 */
package com.alvidor.entity.ai.goal.crazy;

import com.alvidor.combat.amputation.SeveredLimbEntity;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

/**
 * Crazy trait — stand over a knocked-out enemy, rip its head off.
 *
 * AI design:
 *   1. Scan for the nearest knocked-out KenshiMobBase within 7 blocks that is not
 *      on the mob's team (any one counts if the mob has no team).
 *   2. Move to the KO'd enemy.
 *   3. After a 40-tick windup, kill the victim and fling a severed head entity
 *      in a random direction.
 */
public class FinisherGoal<T extends KenshiMobBase> extends Goal {

    private static final int COOLDOWN = 80;
    private static final int WINDUP   = 40;

    private final T mob;
    private int cooldown = COOLDOWN;
    private int windupTimer = 0;
    private KenshiMobBase victim = null;

    private enum Phase { IDLE, APPROACH, WINDUP }
    private Phase phase = Phase.IDLE;

    public FinisherGoal(T mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The cooldown only drops on calls to this check, so the first 79 calls after construction
        // or a reset always fail.
        if (--cooldown > 0) return false;
        if (mob.f_19797_ % 10 != 0) return false;
        // Each attempt passes only if the random float is at most 0.80, and the search runs only
        // on those calls.
        if (mob.getRng().m_188501_() > 0.80F) return false;

        victim = findKoEnemy();
        return victim != null;
    }

    @Override
    public boolean m_8045_() {
        // A victim that was removed ends the goal here; one that merely wakes up is caught in
        // m_8037_ instead.
        return phase != Phase.IDLE && victim != null && !victim.m_213877_();
    }

    @Override
    public void m_8056_() {
        phase = Phase.APPROACH;
        mob.locomotion.request(new MoveIntent(victim.m_20182_(), Urgency.COMBAT, 1.2).withSteering(false));
    }

    @Override
    public void m_8037_() {
        // If the victim recovers from knockout mid-approach or mid-windup, the whole goal aborts
        // and the cooldown restarts.
        if (victim == null || victim.m_213877_() || !victim.isKnockedOut()) {
            m_8041_();
            return;
        }

        switch (phase) {
            case APPROACH -> tickApproach();
            case WINDUP   -> tickWindup();
            default       -> {}
        }
    }

    private void tickApproach() {
        mob.m_21563_().m_24960_(victim, 30f, 30f);
        if (mob.m_20280_(victim) < 3.5) {
            mob.locomotion.hold();
            phase = Phase.WINDUP;
            windupTimer = WINDUP;
        }
    }

    private void tickWindup() {
        mob.m_21563_().m_24960_(victim, 30f, 30f);
        // True only on the first windup tick, since the timer is set to WINDUP on entry and
        // decremented just below; the kill follows 40 ticks after entering WINDUP.
        if (windupTimer == WINDUP) {
            // Gruesome grunt sound.
            mob.m_9236_().m_5594_(null, mob.m_20183_(),
                    SoundEvents.f_12556_, mob.m_5720_(), 0.6F, 2.0F);
        }
        windupTimer--;
        if (windupTimer > 0) return;

        ServerLevel sl = (ServerLevel) mob.m_9236_();

        // Finish off the knocked-out victim.
        victim.m_6074_();

        // Spawn a decapitated head entity.
        SeveredLimbEntity head = KenshiEntities.SEVERED_LIMB.get().m_20615_(mob.m_9236_());
        if (head != null) {
            head.m_6027_(victim.m_20185_(), victim.m_20186_() + 1.2, victim.m_20189_());
            head.setLimbType(LimbType.HEAD);
            head.setMobVariant(SeveredLimbEntity.variantFor(victim));
            // The angle covers a full circle, horizontal speed is 0.8 to 1.3 and upward speed is
            // 0.55 to 1.0, e.g. a roll of 0.5 gives speed 1.05.
            double ry = mob.getRng().m_188500_() * Math.PI * 2;
            double spd = 0.8 + mob.getRng().m_188500_() * 0.5;
            head.throwWith(mob, Math.cos(ry) * spd, 0.55 + mob.getRng().m_188500_() * 0.45,
                    Math.sin(ry) * spd, 0f);
            sl.m_7967_(head);
        }

        mob.m_9236_().m_5594_(null, victim.m_20183_(),
                SoundEvents.f_12313_, mob.m_5720_(), 1.2F, 0.7F);
        // Resetting after the kill returns the phase to IDLE, so m_8045_ stops the goal.
        m_8041_();
    }

    @Override
    public void m_8041_() {
        phase = Phase.IDLE;
        cooldown = COOLDOWN;
        victim = null;
        windupTimer = 0;
    }

    // ---- helpers -----------------------------------------------------------

    private KenshiMobBase findKoEnemy() {
        AABB area = mob.m_20191_().m_82400_(7.0);
        List<KenshiMobBase> nearby = mob.m_9236_().m_6443_(KenshiMobBase.class, area,
                e -> e != mob && e.isKnockedOut() &&
                        (mob.getTeamId() == 0 || e.getTeamId() != mob.getTeamId()));
        if (nearby.isEmpty()) return null;
        return nearby.stream().min(Comparator.comparingDouble(mob::m_20270_)).orElse(null);
    }
}
