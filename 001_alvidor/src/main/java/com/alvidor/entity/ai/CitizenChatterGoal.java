/*
 * Pairs two citizens from the same city for a short scripted exchange. The start check picks a
 * random eligible neighbour and a random line pair, then both mobs are flagged as chatting so
 * neither can be picked by another chatter search. Each tick first walks the mob toward its
 * partner through the locomotion layer until within three blocks, then plays a timed script of
 * lines and gestures. Ending for any reason clears both chatting flags and starts the cooldown.
 */
package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiSpeech;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

/**
 * Neutral idle chatter: hunts a same-city neighbour within a wide radius, walks over through the
 * locomotion layer, then both stand and exchange a pair of lines with a gesture each.
 */
public class CitizenChatterGoal<T extends KenshiMobBase> extends Goal {

    /**
     * Approach budget in ticks; once it is passed without reaching the partner, the partner is
     * released and the goal ends.
     */
    private static final int APPROACH_TIMEOUT = 100;
    /** Chatter talks at a wider social distance: close enough to read as conversing, not standing
     *  toe to toe. */
    private static final double CHAT_DIST_SQ = 9.0;
    private static final double APPROACH_SPEED = 0.7;
    private static final int TALK_DURATION = 90;
    private static final int SAY_A_TICK = 5;
    private static final int GESTURE_A_TICK = 25;
    private static final int SAY_B_TICK = 55;
    private static final int GESTURE_B_TICK = 58;
    /**
     * Cooldown in level-time ticks, measured from when this goal last ended.
     */
    private static final long CHATTER_COOLDOWN = 800;
    private static final double SEARCH_RADIUS = 10.0;

    private final T mob;
    private KenshiMobBase partner;
    private boolean approachDone = false;
    private int approachTicks = 0;
    private int talkTick = 0;
    /**
     * Set each time the goal ends; with -1, the first search still has to wait until the level
     * time reaches 799.
     */
    private long lastChatterTime = -1;
    private int pairIndex = 0;

    public CitizenChatterGoal(T mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!mob.isCitizen()) return false;
        if (mob.m_5448_() != null) return false;
        if (mob.isKnockedOut()) return false;
        if (mob.isChatting()) return false;
        // Also rejects mobs already flagged as chatting, so a partner claimed by another pair is
        // never claimed twice.
        if (mob.m_9236_().m_46467_() - lastChatterTime < CHATTER_COOLDOWN) return false;
        long cityLong = mob.getCityOriginLong();
        AABB box = mob.m_20191_().m_82377_(SEARCH_RADIUS, 4, SEARCH_RADIUS);
        List<KenshiMobBase> candidates = mob.m_9236_().m_6443_(KenshiMobBase.class, box, other ->
                other != mob && other.m_6084_() && other.isCitizen()
                && other.getCityOriginLong() == cityLong
                && other.m_5448_() == null && !other.isKnockedOut() && !other.isChatting());
        if (candidates.isEmpty()) return false;
        partner = candidates.get(mob.getRng().m_188503_(candidates.size()));
        // Chosen once per conversation, so the A line and the B line come from the same pair.
        pairIndex = mob.getRng().m_188503_(KenshiSpeech.chatterPairCount());
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (partner == null || !partner.m_6084_()) return false;
        if (mob.m_5448_() != null || mob.isKnockedOut()) return false;
        // While approaching, continues only up to 100 approach ticks; after arrival the timeout no
        // longer applies.
        return approachTicks <= APPROACH_TIMEOUT || approachDone;
    }

    @Override
    public void m_8056_() {
        approachDone = false;
        approachTicks = 0;
        talkTick = 0;
        mob.setChatting(true);
        partner.setChatting(true);
    }

    @Override
    public void m_8037_() {
        if (partner == null) return;
        mob.m_21563_().m_24960_(partner, 30f, 30f);
        partner.m_21563_().m_24960_(mob, 30f, 30f);
        if (!approachDone) {
            approachTicks++;
            double distSq = mob.m_20280_(partner);
            // Squared distance against 9.0, so the mob stops once it is within 3 blocks.
            if (distSq > CHAT_DIST_SQ) {
                mob.locomotion.request(new MoveIntent(
                        partner.m_20182_(), Urgency.PATROL, APPROACH_SPEED));
            } else {
                approachDone = true;
                mob.locomotion.hold();
            }
            // Nulling the partner makes the continue check fail on its next call, which ends the
            // goal.
            if (approachTicks > APPROACH_TIMEOUT) {
                partner.setChatting(false);
                partner = null;
            }
            return;
        }
        // Script timeline: A speaks at tick 5 and gestures at 25, B gets m_20260_(true) from 55
        // on, speaks at 55 and gestures at 58, and the talk ends at 90.
        talkTick++;
        mob.m_20260_(true);
        if (talkTick == TALK_DURATION) {
        }
        if (talkTick == SAY_A_TICK) {
            mob.say(KenshiSpeech.citizenChatterA(pairIndex));
        }
        if (talkTick == GESTURE_A_TICK) {
            mob.m_6674_(InteractionHand.MAIN_HAND);
        }
        if (talkTick >= SAY_B_TICK) {
            partner.m_20260_(true);
        }
        if (talkTick == SAY_B_TICK) {
            partner.say(KenshiSpeech.citizenChatterB(pairIndex));
        }
        if (talkTick == GESTURE_B_TICK) {
            partner.m_6674_(InteractionHand.MAIN_HAND);
        }
        // Releasing the partner here makes the continue check fail, so ending runs and clears the
        // mob's own state.
        if (talkTick >= TALK_DURATION) {
            partner.setChatting(false);
            partner.m_20260_(false);
            partner = null;
        }
    }

    @Override
    public void m_8041_() {
        mob.setChatting(false);
        mob.m_20260_(false);
        mob.locomotion.hold();
        // The partner is still set only if the goal stopped early, so it must be released here.
        if (partner != null) {
            partner.setChatting(false);
            partner.m_20260_(false);
            partner = null;
        }
        lastChatterTime = mob.m_9236_().m_46467_();
    }
}
