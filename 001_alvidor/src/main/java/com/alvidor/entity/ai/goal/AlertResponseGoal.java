/*
 * Sends the mob toward the nearest alert its faction has posted within hearR, unless it is already
 * busy. The alert is looked up at most once per 40 ticks, counted as claimed while the mob heads
 * there and released when the goal stops. The goal ends within 8 blocks of the alert, once the
 * alert expires, or when the mob becomes busy, and the walk toward it is re-requested every 30
 * ticks.
 */
package com.alvidor.entity.ai.goal;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.factions.FactionBlackboard;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Идёт на ближайшую тревогу своей фракции в радиусе {@code hearR}.
 */
public class AlertResponseGoal extends Goal {

    /** Раз в сколько тиков проверять тревогу. */
    private static final int CHECK_EVERY = 40;

    private final KenshiMobBase mob;
    private final double hearR;

    /** В какую тревогу идём. */
    private FactionBlackboard.Alert alert;
    /** Кулдаун между проверками. */
    private int cooldown = 0;
    private int repath = 0;

    public AlertResponseGoal(KenshiMobBase mob, double hearR) {
        this.mob = mob;
        this.hearR = hearR;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    private boolean busy() {
        return mob.isDown()
                || mob.m_20159_()
                || mob.m_5448_() != null  // уже есть цель — не отвлекаемся
                || mob.siege().directed(mob.m_9236_().m_46467_())
                || mob.medRestBed != null
                || mob.getOwnerUUID().isPresent();              // ведомый; ему решает хозяин
    }

    @Override
    public boolean m_8036_() {
        // Cooldown starts at 0, so the first call decrements to -1 and checks at once. After that
        // a check happens once per 40 calls, even when busy() then rejects it, because the reset
        // comes before the busy test.
        if (--cooldown > 0) return false;
        cooldown = CHECK_EVERY;
        if (busy()) return false;
        long now = mob.m_9236_().m_46467_();
        alert = FactionBlackboard.of(mob.getFactionId()).nearestAlert(mob.m_20183_(), hearR, now);
        // Ближе 12 блоков к тревоге не идём.
        return alert != null && alert.pos().m_123331_(mob.m_20183_()) > 12 * 12;
    }

    @Override
    public boolean m_8045_() {
        // Starting needs more than 12 blocks (squared distance above 144), but continuing only
        // needs more than 8. A mob 10 blocks away therefore won't set out, but one already walking
        // keeps going until it is within 8.
        if (busy() || alert == null) return false;
        if (alert.until() < mob.m_9236_().m_46467_()) return false; // отгорел
        // Ближе 8 блоков — дошли.
        return alert.pos().m_123331_(mob.m_20183_()) > 8 * 8;
    }

    @Override
    public void m_8056_() {
        repath = 0;
        mob.m_6858_(true);
        // The claim taken here is given back in stop, where the count is clamped at zero.
        if (alert != null) alert.claimed++;
    }

    @Override
    public void m_8041_() {
        // Освобождаем тревогу для других.
        if (alert != null) alert.claimed = Math.max(0, alert.claimed - 1);
        alert = null;
        mob.m_6858_(false);
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        // Start set repath to 0, so the first tick requests a path at once; after that the request
        // repeats every 30 ticks.
        if (--repath > 0) return;
        repath = 30;
        mob.locomotion.request(new MoveIntent(
                new net.minecraft.world.phys.Vec3(alert.pos().m_123341_() + 0.5,
                        alert.pos().m_123342_(), alert.pos().m_123343_() + 0.5),
                Urgency.PATROL, 1.2).withSteering(false));
    }
}
