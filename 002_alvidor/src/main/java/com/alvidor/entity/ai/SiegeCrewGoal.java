package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.siege.DefenseDirector;
import com.alvidor.entity.siege.SiegeEngines;
import com.alvidor.entity.siege.SiegeRole;
import com.alvidor.entity.siege.SiegeWorks;
import com.alvidor.nav.FarLeg;
import com.alvidor.nav.NavMap;
import com.alvidor.util.LoadedChunks;
import com.alvidor.war.siege.Besieged;
import com.alvidor.worldgen.city.CityPlan;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Siege crew movement: walks a mob to its ordered engine ({@code moveToId}) or
 * to its hold position ({@code holdPos}), escalating through repath, sidestep,
 * entry-gap and give-up when it gets stuck.
 */
public class SiegeCrewGoal extends Goal {

    private static final double SPEED = 1.15;
    private static final int LEG = 32;
    private final KenshiMobBase mob;
    private final StuckEscalator escalator = new StuckEscalator();

    private Vec3 cachedHoldWaypoint  = null;
    private int  waypointCd          = 0;
    private boolean settled          = false;
    /** A mob that was hit just before the goal started stands still until this tick. */
    private int  combatGraceUntil    = 0;
    private boolean noGateRoute      = false;

    public SiegeCrewGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // A downed or crawling mob never walks to its post or engine. The m_20159_ check keeps
        // this goal off a mob for which it is true.
        if (mob.isDown() || mob.isCrawling() || mob.m_20159_()) return false;
        // a crew member under attack fights instead of walking
        LivingEntity ha = mob.m_21188_();
        // 25 is a squared distance, so the attacker must be within 5 blocks. 40 ticks is the last
        // hit-time window.
        if (ha != null && ha.m_6084_() && mob.m_20280_(ha) < 25
                && mob.f_19797_ - mob.m_21213_() < 40) {
            mob.m_6710_(ha);               // been hit in the last 2s: this gets the fight
            return false;
        }

        // An id of -1 means there is no engine order. Any id from zero up is an order to crew that
        // engine.
        if (mob.siege().moveToId() >= 0) {
            // this exact engine recently failed: drop the order instead of
            // re-acquiring it. A different id falls straight through.
            if (mob.siege().moveToId() == mob.siege().failId()
                    && mob.f_19797_ < mob.siege().failUntil()) {
                mob.siege().moveToId(-1);
                return false;
            }
            // targetPos() sets moveToId back to -1 when the engine no longer resolves, so the goal
            // ends the same tick.
            return targetPos() != null;
        }
        if (mob.siege().holdPos() != null) {
            LivingEntity tgt = mob.m_5448_();
            // drop a dead target, or a distant one when we haven't been hit for 3s
            if (tgt != null && (!tgt.m_6084_()
                    || (mob.f_19797_ - mob.m_21213_() > 60
                        && mob.m_20280_(tgt) > 400))) {
                mob.m_6710_(null);
                tgt = null;
            }
            // carrying passengers: keep moving, no fighting
            if (!mob.m_20197_().isEmpty()) { mob.m_6710_(null); return true; }
            boolean engaged = tgt != null && tgt.m_6084_();
            if (mob.m_21205_().m_41720_() instanceof CrossbowItem) {
                if (!mob.siege().stormAdvance() && engaged) {
                    // crossbowmen only walk while they are off their post
                    BlockPos h = mob.siege().holdPos();
                    // 4 is squared, so the crossbowman walks back only when it is more than 2
                    // blocks off its post.
                    return mob.m_20275_(h.m_123341_() + 0.5, h.m_123342_(),
                            h.m_123343_() + 0.5) > 4;
                }
                return true;
            }
            // others leave the post to fight a target within engage range
            double engageR2 = mob.siege().looseHold() ? 900.0 : 64.0;
            return !engaged || !(mob.m_20280_(tgt) < engageR2);
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        // The running check reuses the start check. Its side effects (clearing the target,
        // dropping a failed order, clearing a stale id) therefore also happen every tick while the
        // goal runs.
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        escalator.reset();
        cachedHoldWaypoint = null;
        waypointCd = 0;
        sidestepUntil = 0;
        noGateRoute = false;
        // A hit within the last 100 ticks freezes the mob for the first 40 ticks of the goal.
        combatGraceUntil = mob.f_19797_ - mob.m_21213_() < 100
                ? mob.f_19797_ + 40 : 0;
        // The lock taken here is released in m_8041_. The two calls must stay paired.
        mob.locomotion.lock(this);
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
        mob.m_6858_(false);
        mob.locomotion.unlock(this);
    }

    @Override
    public void m_8037_() {
        if (mob.siege().moveToId() >= 0) {
            // approach the engine to crew distance, then stand still
            Vec3 tgt = targetPos();
            if (tgt == null) return;   // targetPos already cleared the stale id
            Entity tgtEntity = mob.m_9236_().m_6815_(mob.siege().moveToId());
            mob.m_6710_(null);
            if (tgtEntity != null)
                mob.m_21563_().m_24960_(tgtEntity, 30, 30);
            else mob.m_21563_().m_24946_(tgt.f_82479_, tgt.f_82480_ + 1, tgt.f_82481_);

            // crewReach2 is squared. 6 means the mob is within about 2.45 blocks of the engine's
            // crew slot.
            double d2 = SiegeEngines.crewReach2(mob, tgt);
            if (d2 <= 6) {
                // in the slot: freeze the legs, not just the path
                mob.locomotion.hold(Urgency.DIRECTOR, this);
                escalator.reset();
                return;
            }
            // The flag is on when the engine is a mob, or when it is more than 10 blocks away (100
            // squared).
            mob.m_6858_(tgtEntity instanceof KenshiMobBase || d2 > 100);

            BlockPos engGoal = BlockPos.m_274446_(tgt);
            // The escalator is fed the straight-line distance. It is reset on arrival, so
            // escalation starts over for the next approach.
            switch (escalator.tick(engGoal, Math.sqrt(d2))) {
                case REPATH   -> mob.locomotion.repathNow();
                case ALT_SPOT -> sidestep(engGoal);
                case PHYSICAL -> physical(engGoal);
                case GIVE_UP  -> {
                    // The failed id blocks this same order for 600 ticks. In that time m_8036_
                    // drops it on sight instead of retrying.
                    mob.siege().failId(mob.siege().moveToId());
                    mob.siege().failUntil(mob.f_19797_ + 600);
                    mob.siege().moveToId(-1);
                    mob.releaseTask();
                    escalator.reset();
                    return;
                }
                default       -> { }
            }

            // let a sidestep or entry-gap move run out before walking at the target again
            if (mob.f_19797_ >= sidestepUntil)
                mob.locomotion.request(new MoveIntent(tgt, Urgency.DIRECTOR, SPEED)
                        .withGapJump(true).withSteering(false), this);
            return;
        }

        BlockPos hold = mob.siege().holdPos();
        if (hold == null) return;
        if (!postValid(mob.m_9236_(), hold)) {
            // the post has nothing solid under it: drop the claim
            mob.siege().holdPos(null);
            mob.releaseTask();
            return;
        }
        // grace after a recent hit: stand still
        if (mob.f_19797_ < combatGraceUntil) {
            mob.locomotion.hold(Urgency.DIRECTOR, this);
            holdGround();
            return;
        }
        // hysteresis so the mob doesn't jitter at the boundary of its post
        double d2 = mob.m_20275_(hold.m_123341_() + 0.5, hold.m_123342_(), hold.m_123343_() + 0.5);
        // 1.3 squared is about 1.14 blocks to settle. The mob only unsettles beyond 3 blocks (9
        // squared).
        if (d2 <= 1.3) settled = true;
        else if (d2 > 9.0) settled = false;
        if (settled) {
            mob.locomotion.hold(Urgency.DIRECTOR, this);
            mob.m_6858_(false);
            escalator.reset();
            holdGround();
            return;
        }
        // Carrying no passengers, the flag turns on beyond 12 blocks. Carrying passengers, it
        // turns on beyond 3 blocks.
        mob.m_6858_(mob.m_20197_().isEmpty() ? d2 > 12 * 12 : d2 > 9);

        switch (escalator.tick(hold, Math.sqrt(d2))) {
            case REPATH   -> mob.locomotion.repathNow();
            case ALT_SPOT -> sidestep(hold);
            // a loose hold doesn't go hunting for an entry gap
            case PHYSICAL -> { if (!mob.siege().looseHold()) physical(hold); }
            case GIVE_UP  -> {
                giveUpHold(hold);
                return;
            }
            default       -> { }
        }

        // Coming within 1.5 blocks of the current waypoint forces an early refresh, so the mob
        // doesn't idle on it.
        boolean reachedIntermediate = cachedHoldWaypoint != null
                && mob.m_20182_().m_82557_(cachedHoldWaypoint) < 1.5 * 1.5;
        // Outside of that, the waypoint is recomputed every 15 ticks.
        if (--waypointCd <= 0 || reachedIntermediate) {
            waypointCd = 15;
            BlockPos walk = hold;
            BlockPos wp = route.leg(mob, hold, true);
            // The unreachable flag is only updated on these refresh ticks.
            noGateRoute = route.unreachable();
            // The straight-step fallback is used only when there is no route leg, no nav map, and
            // a server level.
            if (wp == null && !NavMap.on()
                    && mob.m_9236_() instanceof ServerLevel sl) {
                double rx = walk.m_123341_() + 0.5 - mob.m_20185_();
                double rz = walk.m_123343_() + 0.5 - mob.m_20189_();
                double rl = Math.sqrt(rx * rx + rz * rz);
                // For example, with the post 100 blocks due east, the step lands 32 blocks east of
                // the mob.
                if (rl > 40) {   // far and no route: take a straight LEG-block step toward it
                    int wxx = (int) Math.floor(mob.m_20185_() + rx / rl * LEG);
                    int wzz = (int) Math.floor(mob.m_20189_() + rz / rl * LEG);
                    // Height is only sampled in a loaded chunk. Otherwise the waypoint stays the
                    // post itself.
                    if (LoadedChunks.chunk(sl, wxx >> 4, wzz >> 4))
                        wp = new BlockPos(wxx, sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wxx, wzz), wzz);
                }
            }
            BlockPos use = wp != null ? wp : walk;
            cachedHoldWaypoint = new Vec3(use.m_123341_() + 0.5, use.m_123342_(),
                    use.m_123343_() + 0.5);
        }

        // no route to the post: periodically head for an entry gap
        if (noGateRoute && GoalTicks.every(mob, 40))
            physical(hold);

        // While a sidestep or entry-gap move is running, the waypoint request would overwrite it,
        // so it waits.
        if (cachedHoldWaypoint != null && mob.f_19797_ >= sidestepUntil) {
            mob.locomotion.request(new MoveIntent(cachedHoldWaypoint, Urgency.DIRECTOR, SPEED)
                    .withGapJump(true).withSteering(false), this);
        }
    }

    private final FarLeg route = new FarLeg(12.0);
    private int sidestepUntil = 0;

    // Step about 4 blocks to a random side, perpendicular to the target direction.
    private void sidestep(BlockPos target) {
        double toward = Math.atan2(target.m_123343_() + 0.5 - mob.m_20189_(),
                target.m_123341_() + 0.5 - mob.m_20185_());
        // For example, with the target due east the flank angle is plus or minus π/2. The step
        // then goes about 4 blocks north or south.
        double flank = toward + (mob.m_217043_().m_188499_() ? 1 : -1) * Math.PI / 2;
        int px = mob.m_146903_() + (int) Math.round(Math.cos(flank) * 4);
        int pz = mob.m_146907_() + (int) Math.round(Math.sin(flank) * 4);
        // The Y comes from the surface height at the flank column, not from the mob's own height.
        int py = mob.m_9236_().m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz);
        mob.locomotion.request(new MoveIntent(new Vec3(px + 0.5, py, pz + 0.5), Urgency.DIRECTOR, SPEED).withSteering(false), this);
        // For 40 ticks, m_8037_ sends no new target request, so this move can play out.
        sidestepUntil = mob.f_19797_ + 40;
    }

    // Walk to the besieged city's nearest entry waypoint, if there is one.
    private void physical(BlockPos target) {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        CityPlan plan = Besieged.plan(sl, mob.m_20183_(), 220);
        BlockPos gap = SiegeWorks.entryWaypoint(sl, plan, mob.m_20183_());
        // With no entry waypoint, nothing is requested and any sidestep timer stays as it was.
        if (gap == null) return;
        mob.m_21573_().m_26573_();
        mob.locomotion.request(new MoveIntent(new Vec3(gap.m_123341_() + 0.5,
                gap.m_123342_(), gap.m_123343_() + 0.5),
                Urgency.COMBAT, SPEED).withSteering(false));
        // 60 ticks of freedom for the entry-gap move, longer than a sidestep.
        sidestepUntil = mob.f_19797_ + 60;
    }

    /** Gives up an unreachable post: sentries are grounded for a while, repair
     *  posts are marked unreachable and the role dropped, other posts are
     *  remembered as failed for a while. */
    private void giveUpHold(BlockPos hold) {
        if (mob.siege().role() == SiegeRole.WALL_SENTRY) {
            // A grounded sentry waits 1200 ticks. A failed non-repair post is remembered for 600
            // ticks.
            mob.siege().groundedUntil(mob.f_19797_ + 1200);
            mob.siege().holdPos(null);
        } else if (mob.siege().role() == SiegeRole.REPAIR) {
            DefenseDirector.markRepairUnreachable(hold);
            mob.siege().role(SiegeRole.NONE);
            mob.siege().holdPos(null);
        } else {
            mob.siege().failPos(hold);
            mob.siege().failPosUntil(mob.f_19797_ + 600);
            mob.siege().holdPos(null);
        }
        mob.releaseTask();
        escalator.reset();
    }

    /** Damps horizontal motion and stops any upward motion. */
    private void holdGround() {
        Vec3 v = mob.m_20184_();
        // Horizontal speed keeps 20% each tick. Min(0, vy) keeps a fall going but cancels any
        // upward motion.
        mob.m_20334_(v.f_82479_ * 0.2, Math.min(0, v.f_82480_), v.f_82481_ * 0.2);
    }

    private Vec3 targetPos() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return null;
        Vec3 t = SiegeEngines.walkTarget(sl, mob.siege().moveToId());
        // stale engine id: clear it now so canUse() goes false this same tick
        if (t == null) mob.siege().moveToId(-1);
        return t;
    }

    /** A post is valid while the block below it has a collision shape; an
     *  unloaded block below counts as valid. */
    public static boolean postValid(Level level, BlockPos p) {
        BlockPos below = p.m_7495_();
        // A block in an unloaded chunk counts as valid, so posts are never dropped just because
        // the ground isn't loaded.
        if (!LoadedChunks.block(level, below)) return true;
        return !(level.m_8055_(below).m_60812_(level, below).m_83281_());
    }
}
