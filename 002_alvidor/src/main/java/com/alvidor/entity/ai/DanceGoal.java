package com.alvidor.entity.ai;

import com.alvidor.client.anim.IdleVariants;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.util.Pace;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Dancing to music. An owned, idle NPC that finds a playing jukebox nearby ({@link DanceMusic}) walks up to it,
 * faces it and dances a whole number of loops of one of the {@link IdleVariants} dance clips, set as its idle scene
 * ({@code setIdleScene}). Any fight, alarm, dialog, warning or arrest ends it, and every dance is followed by a rest.
 */
public class DanceGoal extends Goal {

    /** Loops per dance, with a floor on the total length in ticks. */
    private static final int MIN_LOOPS = 2, MAX_LOOPS = 3, MIN_TOTAL_TICKS = 160;
    /** Rest between dances, in ticks. */
    private static final int MIN_REST = 200, MAX_REST = 600;
    private int rest;
    /** How often a dancer checks that the music is still playing. */
    private static final int RECHECK_EVERY = 20;
    private final Pace recheckPace = new Pace();
    /** How often an idle NPC scans for a playing jukebox — a block-entity walk over a few chunks, so not every tick. */
    private static final int SCAN_EVERY = 40;
    private int scanIn;
    private final KenshiMobBase mob;
    private int ticksLeft;
    /** The jukebox this dancer is dancing to or walking towards — null when not dancing. */
    private BlockPos music;
    /** True while still walking to the music, false once dancing at it. */
    private boolean approaching;
    private int approachLeft;
    /** How close to the jukebox the dancer stops. */
    private double stopDist;

    public DanceGoal(KenshiMobBase mob) {
        this.mob = mob;
        // Random first rest and scan offset, so dancers don't all start at once.
        this.rest = MIN_REST + mob.m_217043_().m_188503_(MAX_REST - MIN_REST);
        // First scan comes after 0 to 39 calls.
        this.scanIn = mob.m_217043_().m_188503_(SCAN_EVERY);
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        // Only owned NPCs dance.
        if (mob.getOwnerUUID().isEmpty()) return false;
        if (rest > 0) { rest--; return false; }
        if (mob.isDown() || mob.isCrawling() || mob.m_5448_() != null) return false;
        if (mob.isInDialog() || mob.isEngaged() || mob.isAlarmed()) return false;
        if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false;         // a warning / arrest owns this NPC
        if (mob.isAsleep() || mob.m_5803_() || mob.m_20159_()) return false; // asleep or riding
        if (mob.getIdleScene() >= 0) return false; // a scripted scene already owns this NPC
        // Reached only past the rest and the state checks, so the scan countdown stands still
        // while any of them refuses.
        if (--scanIn > 0) return false;
        scanIn = SCAN_EVERY;
        music = DanceMusic.playingNear(level, mob.m_20183_());
        // With no dance clips the goal never starts, so standToDance never draws from an empty
        // range.
        return music != null && IdleVariants.danceCount() > 0;
    }

    @Override
    public boolean m_8045_() {
        if (mob.m_5448_() != null || mob.isDown() || mob.isAlarmed() || mob.isInDialog() || mob.isEngaged()) return false; // every preemption
        if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false;         // a warning / arrest owns this NPC
        // While approaching, the 400-tick walk timeout applies. While dancing, the loop length
        // applies.
        if (approaching ? approachLeft <= 0 : ticksLeft <= 0) return false;
        if (recheckPace.due(mob, RECHECK_EVERY) && mob.m_9236_() instanceof ServerLevel level) {
            // A jukebox in an unloaded chunk counts as stopped, which ends the dance.
            return DanceMusic.stillPlaying(level, music);
        }
        return true;
    }

    @Override
    public void m_8056_() {
        // Stop distance is drawn from 2.5 to 4.5 blocks. It is squared below to match distTo.
        stopDist = NEAR_MIN + mob.m_217043_().m_188500_() * (NEAR_MAX - NEAR_MIN);
        if (distTo() > stopDist * stopDist) {
            approaching = true;
            approachLeft = APPROACH_TICKS; // a timeout — an unreachable jukebox is given up on
            pathIn();
        } else {
            standToDance();
        }
    }

    /** Walk toward the jukebox. */
    private void pathIn() {
        mob.locomotion.request(new MoveIntent(new Vec3(music.m_123341_() + 0.5, music.m_123342_(),
                music.m_123343_() + 0.5), Urgency.PATROL, 1.0).withSteering(false));
    }

    /** How far from the jukebox a dancer stops, in blocks. */
    static final double NEAR_MIN = 2.5;
    static final double NEAR_MAX = 4.5;
    /** How long to walk toward the music before giving up, in ticks. */
    static final int APPROACH_TICKS = 400;

    /** Squared horizontal distance to the jukebox's centre. */
    private double distTo() {
        double dx = music.m_123341_() + 0.5 - mob.m_20185_();
        double dz = music.m_123343_() + 0.5 - mob.m_20189_();
        return dx * dx + dz * dz;
    }

    private void standToDance() {
        approaching = false;
        // The dance clips follow the idle variants from index 8 on.
        int idx = 8 + mob.m_217043_().m_188503_(IdleVariants.danceCount());
        // At least 1 tick, so the division below cannot be by zero.
        int base = Math.max(1, IdleVariants.ticks(idx));
        // Two or three loops.
        int loops = MIN_LOOPS + mob.m_217043_().m_188503_(MAX_LOOPS - MIN_LOOPS + 1);
        // A 60-tick clip gives ceil(160/60) = 3 loops at least, so 180 ticks. A 100-tick clip
        // keeps 2 or 3 loops, so 200 or 300 ticks.
        loops = Math.max(loops, (MIN_TOTAL_TICKS + base - 1) / base); // the floor, rounded UP to whole loops
        ticksLeft = loops * base;
        mob.setIdleScene(idx);
        mob.locomotion.hold();
        // Face the music.
        mob.locomotion.requestFace(new Vec3(music.m_123341_() + 0.5, music.m_123342_() + 0.5, music.m_123343_() + 0.5));
    }

    @Override
    public void m_8037_() {
        if (approaching) {
            approachLeft--;
            if (distTo() <= stopDist * stopDist) { standToDance(); return; }
            // The path is renewed every 20 ticks of the approach, at most 20 times before the
            // timeout.
            if (approachLeft % 20 == 0) pathIn();
            return;
        }
        ticksLeft--;
        mob.locomotion.hold(); // hold the feet so the scene clip owns the motion
    }

    @Override
    public void m_8041_() {
        ticksLeft = 0;
        approaching = false;
        approachLeft = 0;
        // Music is read only while the goal runs. It is cleared here and set again by the next
        // scan.
        music = null;
        mob.locomotion.hold();
        // Hand the stance back to the normal idle.
        mob.setIdleScene(-1);
        // Every end, interrupted or not, is followed by a fresh rest of 200 to 599 ticks.
        rest = MIN_REST + mob.m_217043_().m_188503_(MAX_REST - MIN_REST);
    }

}
