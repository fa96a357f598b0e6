package com.alvidor.talk;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Talk scene goal: when the director gives this mob a stage, it walks to its spot
 * or partner, stands there and talks. Not used while marching, and dropped as soon
 * as the mob has a target, is in combat mode, was hurt within ALARM_TICKS, or its
 * owner was recently in a fight.
 */
public final class TalkSceneGoal extends Goal {
    private final KenshiMobBase mob;
    private TalkDirector.Stage stage;
    /**
     * 200 ticks is 10 seconds at 20 ticks per second.
     */
    private static final int ALARM_TICKS = 200;

    public TalkSceneGoal(KenshiMobBase mob) {
        this.mob = mob;
        // Holding MOVE and LOOK keeps other goals that need those controls from running alongside.
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private TalkDirector.Stage look() {
        return mob.m_9236_() instanceof ServerLevel sl ? TalkDirector.of(sl).stage(mob) : null;
    }

    @Override
    public boolean m_8036_() {
        // The stage is looked up last, so it is fetched only when not marching and not alarmed.
        return !onTheMarch() && !alarmed() && (stage = look()) != null;
    }

    @Override
    public boolean m_8045_() {
        // Looked up again every check so the director can move or end the scene at any time.
        return !onTheMarch() && !alarmed() && (stage = look()) != null && !mob.isKnockedOut();
    }

    private boolean alarmed() {
        if (mob.m_5448_() != null || mob.isCombatMode()) return true;
        if (mob.f_19797_ - mob.m_21213_() < ALARM_TICKS) return true;
        // The owner was recently hurt by someone or hurt someone.
        if (mob.m_9236_() instanceof ServerLevel sl && mob.getOwnerUUID().isPresent()) {
            Player owner = sl.m_46003_(mob.getOwnerUUID().get());
            if (owner != null && (owner.f_19797_ - owner.m_21213_() < ALARM_TICKS
                    || owner.f_19797_ - owner.m_21215_() < ALARM_TICKS)) return true;
        }
        return false;
    }

    private boolean onTheMarch() {
        return mob.brain().onTheMarch();
    }

    @Override public boolean m_183429_() { return true; }

    @Override
    public void m_8037_() {
        if (stage == null) return;
        if (stage.spot() != null) {
            // Squared distances avoid a sqrt: arrive within 1.8 blocks of a spot, or 2.6 of a
            // partner below.
            if (mob.m_20182_().m_82557_(stage.spot()) > 1.8 * 1.8) {
                mob.locomotion.request(new MoveIntent(stage.spot(), Urgency.PATROL, 0.5));
                mob.m_20260_(false);
            } else {
                mob.locomotion.hold();
                mob.m_20260_(true);
            }
            // Looks at the spot every tick, while walking and while standing.
            mob.m_21563_().m_24946_(stage.spot().f_82479_, stage.spot().f_82480_, stage.spot().f_82481_);
            return;
        }
        if (stage.walkTo() != null && mob.m_20280_(stage.walkTo()) > 2.6 * 2.6) {
            mob.locomotion.request(new MoveIntent(stage.walkTo().m_20182_(), Urgency.PATROL, 0.6));
        } else {
            mob.locomotion.hold();
        }
        if (stage.face() != null) {
            mob.m_21563_().m_24960_(stage.face(), 30, 30);
        }
        // Standing at the scene and not speaking: show the working gesture.
        if (stage.walkTo() == null && mob.getSpeechText() == null) mob.markWorking((byte) 5);
    }

    @Override
    public void m_8041_() {
        // Releases the locomotion hold and clears the stage so a later start looks it up fresh.
        mob.locomotion.hold();
        mob.m_20260_(false);
        stage = null;
    }
}
