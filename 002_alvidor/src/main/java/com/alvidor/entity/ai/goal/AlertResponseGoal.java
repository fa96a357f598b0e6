/*
 * Sends an idle faction mob toward the nearest alert on its faction's FactionBlackboard, scanning
 * every CHECK_EVERY ticks. While running, it counts itself in the alert's claimed tally and sets
 * alertResponding; m_8041_ undoes both. Each tick it first asks holdForBuddies whether to stand
 * still, and otherwise re-requests a walk to the alert every 30 ticks. It starts only beyond 12
 * blocks and keeps going until within 8 or until the alert expires.
 */
package com.alvidor.entity.ai.goal;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.factions.FactionBlackboard;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Идёт на ближайшую тревогу своей фракции, по возможности сначала
 * дождавшись союзников.
 */
public class AlertResponseGoal extends Goal {

    private static final int CHECK_EVERY = 40;

    private final KenshiMobBase mob;
    private final double hearR;

    /**
     * This is a shared blackboard entry whose claimed counter is raised on start and lowered on
     * stop, so the same instance must be kept between the two calls.
     */
    private FactionBlackboard.Alert alert;
    private int cooldown = 0;
    private int repath = 0;

    private int waited = 0;
    private int allyCheck = 0;
    /**
     * Latches once enough allies are seen and is cleared only in m_8056_, so the mob stops waiting
     * for the rest of the run.
     */
    private boolean together = false;

    private static final double STAGE_R = 14.0;
    private static final int BUDDIES = 2;
    private static final int MAX_WAIT = 200;
    private static final int MUSTER_WAIT = 80;

    public AlertResponseGoal(KenshiMobBase mob, double hearR) {
        this.mob = mob;
        this.hearR = hearR;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    private boolean busy() {
        return mob.isDown() || mob.m_20159_()
                || mob.m_5448_() != null
                || mob.siege().directed(mob.m_9236_().m_46467_())
                || mob.medRestBed != null
                || mob.getOwnerUUID().isPresent();
    }

    @Override
    public boolean m_8036_() {
        // cooldown starts at 0, so the first call predecrements it to -1, scans at once, and then
        // skips 39 calls before the next scan.
        if (--cooldown > 0) {
            return false;
        }
        cooldown = CHECK_EVERY;
        if (busy()) {
            return false;
        }
        long gt = mob.m_9236_().m_46467_();
        alert = FactionBlackboard.of(mob.getFactionId()).nearestAlert(mob.m_20183_(), hearR, gt);
        // Уже рядом с местом тревоги - идти некуда.
        return alert != null && alert.pos().m_123331_(mob.m_20183_()) > 12.0 * 12.0;
    }

    @Override
    public boolean m_8045_() {
        if (busy() || alert == null) {
            return false;
        }
        if (alert.until() < mob.m_9236_().m_46467_()) {
            return false;
        }
        // Exiting at 8 blocks against entering at 12 gives hysteresis, so a mob that has arrived
        // does not restart the goal until it strays past 12 again.
        return alert.pos().m_123331_(mob.m_20183_()) > 8.0 * 8.0;
    }

    private boolean holdForBuddies() {
        // A city alert holds the mob anywhere for its first MUSTER_WAIT waiting ticks; after that,
        // and for other alerts, it holds only within STAGE_R. waited grows only on held ticks, so
        // holding ends after MAX_WAIT of them even if allies never come.
        if (together || waited >= MAX_WAIT) {
            return false;
        }
        // Городская тревога - сначала сбор.
        boolean muster = alert.cityKey != null && waited < MUSTER_WAIT;
        // Иначе ждём союзников только вблизи тревоги.
        if (muster || alert.pos().m_123331_(mob.m_20183_()) <= STAGE_R * STAGE_R) {
            if (mob.f_19797_ - mob.m_21213_() < 60) {
                // Недавно ранен - не ждём.
                return false;
            }
            if (--allyCheck <= 0) {
                allyCheck = 20;
                // Once every 20 held ticks, counts other live, not-down mobs of the same faction
                // in the mob's box grown by 10; two or more set together.
                int allies = mob.m_9236_().m_6443_(KenshiMobBase.class,
                        mob.m_20191_().m_82400_(10.0D),
                        e -> e != mob
                                && e.m_6084_()
                                && !e.isDown()
                                && e.getFactionId() == mob.getFactionId()).size();
                if (allies >= BUDDIES) {
                    together = true;
                }
            }
            if (!together) {
                waited++;
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_8056_() {
        repath = 0;
        waited = 0;
        together = false;
        mob.m_6858_(true);
        mob.alertResponding = true;
        if (alert != null) {
            alert.claimed++;
        }
    }

    @Override
    public void m_8041_() {
        if (alert != null) {
            // The tally is floored at zero so an unmatched stop cannot drive it negative.
            alert.claimed = Math.max(0, alert.claimed - 1);
        }
        alert = null;
        mob.alertResponding = false;
        mob.m_6858_(false);
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (holdForBuddies()) {
            mob.locomotion.hold();
            // repath is zeroed while holding so the walk request goes out on the first tick after
            // the hold ends.
            repath = 0;
            return;
        }

        if (--repath > 0) {
            return;
        }
        repath = 30; // 1.5s

        // Aims at the block centre by adding 0.5 to x and z.
        mob.locomotion.request(new MoveIntent(
                new Vec3(alert.pos().m_123341_() + 0.5, alert.pos().m_123342_(), alert.pos().m_123343_() + 0.5),
                Urgency.PATROL, 1.2).withSteering(false));
    }
}
