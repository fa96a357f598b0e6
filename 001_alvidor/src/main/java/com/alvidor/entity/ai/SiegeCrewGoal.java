package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.siege.DefenseDirector;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.entity.siege.SiegeRole;
import com.alvidor.entity.siege.SiegeWorks;
import com.alvidor.worldgen.city.CityNav;
import com.alvidor.worldgen.city.CityNavGraph;

import java.util.EnumSet;
import java.util.List;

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
 * Executes crew / defence orders: move to a target entity (re-aimed every tick), or walk to a
 * hold post and root there. Yields to a recent nearby attacker, and to a live fight within the
 * engage range of the post.
 */
public class SiegeCrewGoal extends Goal {

    private static final double SPEED = 1.15;
    private final KenshiMobBase mob;
    /** Escalates stuck handling: repath, sidestep, physical entry, give up. */
    private final StuckEscalator escalator = new StuckEscalator();
    private Vec3 cachedHoldWaypoint = null;
    private int waypointCd = 0;
    private boolean settled = false;
    private int combatGraceUntil = 0;

    public SiegeCrewGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (mob.isDown() || mob.isCrawling() || mob.m_20159_()) return false;
        // A recent attacker within 5 blocks takes priority: target it and yield.
        LivingEntity attacker = mob.m_21188_();
        // 25.0 is 5 squared and 40 is ticks since the last hurt.
        if (attacker != null && attacker.m_6084_()
                && mob.m_20280_(attacker) < 25.0
                && mob.f_19797_ - mob.m_21213_() < 40) {
            // This sets the target inside the start check, so the goal yields and combat takes
            // over.
            mob.m_6710_(attacker);
            return false;
        }
        if (mob.siege().moveToId() >= 0) {
            // A blacklisted target clears the order until failUntil passes, instead of retrying.
            if (mob.siege().moveToId() == mob.siege().failId() && mob.f_19797_ < mob.siege().failUntil()) {
                mob.siege().moveToId(-1);
                return false;
            }
            // target() also clears moveToId once the entity is missing or dead.
            return target() != null;
        }
        if (mob.siege().holdPos() != null) {
            LivingEntity t = mob.m_5448_();
            // 400.0 is 20 squared and 60 is ticks since the last hurt.
            if (t != null && (!t.m_6084_() || (mob.f_19797_ - mob.m_21213_() > 60 && mob.m_20280_(t) > 400.0))) {
                mob.m_6710_(null); // dead, or > 20 blocks away with no recent hit
                t = null;
            }
            if (!mob.m_20197_().isEmpty()) { // carrying a passenger — don't fight, keep to the post
                mob.m_6710_(null);
                return true;
            }
            // Crossbow holders keep the order unless fighting while not storming; then they only
            // keep moving while more than 2 blocks from the post.
            boolean fighting = t != null && t.m_6084_();
            if (mob.m_21205_().m_41720_() instanceof CrossbowItem) {
                // 4.0 is 2 squared.
                return mob.siege().stormAdvance() || !fighting
                        || mob.m_20275_(mob.siege().holdPos().m_123341_() + 0.5, mob.siege().holdPos().m_123342_(), mob.siege().holdPos().m_123343_() + 0.5) > 4.0;
            }
            // Loose holds let a fight within 30 blocks take over; others within 8.
            double engageR2 = mob.siege().looseHold() ? 900.0 : 64.0;
            // 900.0 is 30 squared and 64.0 is 8 squared. With no live target this always returns
            // true.
            return !fighting || !(mob.m_20280_(t) < engageR2);
        }
        return false;
    }

    /**
     * Continuing reruns the full start test, so its side effects happen every tick while the goal
     * runs: taking the attacker, clearing the order or the target.
     */
    @Override public boolean m_8045_() { return m_8036_(); }

    @Override
    public void m_8056_() {
        // sidestepUntil is reset here so a window left from an earlier run cannot block move
        // requests.
        escalator.reset(); cachedHoldWaypoint = null; waypointCd = 0; sidestepUntil = 0;
        noGateRoute = false;
        // Hit within the last 100 ticks: stand and fight for 40 ticks before marching.
        combatGraceUntil = (mob.f_19797_ - mob.m_21213_() < 100) ? mob.f_19797_ + 40 : 0;
        // Paired with unlock in m_8041_.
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
        if (mob.siege().moveToId() >= 0) { // move to the target entity, re-aimed every tick
            Entity t = target();
            if (t == null) return;
            mob.m_6710_(null);
            mob.m_21563_().m_24960_(t, 30.0F, 30.0F);
            double d2 = mob.m_20280_(t);
            // 6.0 is squared, so the stop range is about 2.45 blocks.
            if (d2 <= 6.0) { // close enough: stop and face it
                mob.locomotion.hold(Urgency.DIRECTOR, this);
                escalator.reset();
                return;
            }
            // Sprints toward any mob target, and toward other entities only beyond 10 blocks (100
            // is 10 squared).
            mob.m_6858_(t instanceof KenshiMobBase || d2 > 100.0);
            BlockPos goal = t.m_20183_();
            // The escalator gets the real distance in blocks, not the squared distance.
            switch (escalator.tick(goal, Math.sqrt(d2))) {
                case REPATH: mob.m_21573_().m_26573_(); break;
                case ALT_SPOT: sidestep(goal); break;
                case PHYSICAL: physical(goal); break;
                case GIVE_UP: // unreachable — blacklist the target for 600 ticks
                    mob.siege().failId(mob.siege().moveToId());
                    mob.siege().failUntil(mob.f_19797_ + 600);
                    mob.siege().moveToId(-1);
                    mob.releaseTask();
                    escalator.reset();
                    return;
                default: break;
            }
            // Requests pause during a sidestep or entry window so they don't override that path.
            if (mob.f_19797_ >= sidestepUntil) {
                mob.locomotion.request(new MoveIntent(new Vec3(t.m_20185_(), t.m_20186_(), t.m_20189_()), Urgency.DIRECTOR, SPEED).withGapJump(true).withSteering(false), this);
            }
            return;
        }
        // Hold-position order: walk to the post and root there.
        BlockPos hold = mob.siege().holdPos();
        if (hold == null) return;
        if (!postValid(mob.m_9236_(), hold)) {
            // The post lost its supporting ground; drop the order.
            mob.siege().holdPos(null);
            mob.releaseTask();
            return;
        }
        if (mob.f_19797_ < combatGraceUntil) { // recently hit: stand for the grace window
            mob.locomotion.hold(Urgency.DIRECTOR, this);
            holdGround();
            return;
        }
        double dh = mob.m_20275_(hold.m_123341_() + 0.5, hold.m_123342_(), hold.m_123343_() + 0.5);
        // Hysteresis: the mob settles inside about 1.14 blocks (1.3 squared) and unsettles only
        // beyond 3 blocks. In between it keeps its state, so it does not jitter at the edge.
        if (dh <= 1.3) settled = true;
        else if (dh > 9.0) settled = false;
        if (settled) {
            mob.locomotion.hold(Urgency.DIRECTOR, this);
            mob.m_6858_(false);
            escalator.reset();
            holdGround();
            return;
        }
        // Sprint when far from the post; with a passenger the threshold is 3 blocks instead of 12.
        boolean hasPassengers = !mob.m_20197_().isEmpty();
        mob.m_6858_(hasPassengers ? dh > 9.0 : dh > 144.0);
        switch (escalator.tick(hold, Math.sqrt(dh))) {
            case REPATH: mob.m_21573_().m_26573_(); break;
            case ALT_SPOT: sidestep(hold); break;
            case PHYSICAL: if (!mob.siege().looseHold()) physical(hold); break; // loose holders don't climb out
            case GIVE_UP: giveUpHold(hold); return;
            default: break;
        }
        // Refresh the waypoint every 15 ticks or on arrival: nav-graph flow step, else the next
        // waypoint of a graph route, else the post itself (via a waypoint when it is above us).
        boolean reachedWaypoint = cachedHoldWaypoint != null
                && mob.m_20182_().m_82557_(cachedHoldWaypoint) < 2.25;
        // Pre-decrement. The cooldown is 0 after start, so the first tick refreshes at once.
        if (--waypointCd <= 0 || reachedWaypoint) {
            waypointCd = 15;
            BlockPos navTo = hold;
            // Only when the post is more than one block above the mob's block Y.
            if (hold.m_123342_() > mob.m_146904_() + 1 && mob.m_9236_() instanceof ServerLevel sl) {
                navTo = CityNav.waypointToPost(sl, mob, hold);
            }
            BlockPos wp = null;
            noGateRoute = false;
            if (mob.m_9236_() instanceof ServerLevel sl2) {
                var g = CityNavGraph.near(sl2, mob.m_20183_());
                if (g != null) {
                    // The flow step wins. A route is asked for only when there is none. A null
                    // route falls back to navTo, while an empty route means no route.
                    wp = g.flowStep(sl2, mob.m_20183_(), hold);
                    if (wp == null) {
                        List<BlockPos> route = g.route(sl2, mob.m_20183_(), hold);
                        if (route != null) {
                            if (route.isEmpty()) noGateRoute = true; // no route to the post
                            else wp = CityNavGraph.nextWaypoint(route, mob);
                        }
                    }
                }
            }
            BlockPos step = wp != null ? wp : navTo;
            cachedHoldWaypoint = new Vec3(step.m_123341_() + 0.5, step.m_123342_(), step.m_123343_() + 0.5);
        }
        // No route: try the siege entry waypoint every 40 ticks.
        if (noGateRoute && mob.f_19797_ % 40 == 0) physical(hold);
        if (cachedHoldWaypoint != null && mob.f_19797_ >= sidestepUntil) {
            mob.locomotion.request(new MoveIntent(cachedHoldWaypoint, Urgency.DIRECTOR, SPEED).withGapJump(true).withSteering(false), this);
        }
    }

    private int sidestepUntil = 0;
    /** Set when the nav graph has no route to the post. */
    private boolean noGateRoute = false;

    /** Step 4 blocks to a random side of the line toward {@code toward} and path there. */
    private void sidestep(BlockPos toward) {
        // Angle toward the target plus or minus 90 degrees. For example, a post due +X gives a
        // step of 4 blocks along +Z or -Z.
        double a = Math.atan2(toward.m_123343_() + 0.5 - mob.m_20189_(), toward.m_123341_() + 0.5 - mob.m_20185_())
                + (mob.m_217043_().m_188499_() ? 1 : -1) * (Math.PI / 2);
        int x = mob.m_146903_() + (int) Math.round(Math.cos(a) * 4);
        int z = mob.m_146907_() + (int) Math.round(Math.sin(a) * 4);
        int y = mob.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        mob.m_21573_().m_26573_();
        mob.m_21573_().m_26519_(x + 0.5, y, z + 0.5, SPEED);
        // For 40 ticks the per-tick move requests are skipped so this path stands.
        sidestepUntil = mob.f_19797_ + 40;
    }

    /** Head for the entry waypoint of the nearby siege operation's city, at combat urgency. */
    private void physical(BlockPos toward) {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        // Radius 220. A null operation gives a null plan, which is passed on as is.
        var op = SiegeDirector.operationNear(sl, mob.m_20183_(), 220.0);
        var plan = op != null ? SiegeDirector.planNear(sl, op) : null;
        BlockPos entry = SiegeWorks.entryWaypoint(sl, plan, mob.m_20183_());
        if (entry == null) return;
        mob.m_21573_().m_26573_();
        mob.locomotion.request(new MoveIntent(new Vec3(entry.m_123341_() + 0.5, entry.m_123342_(), entry.m_123343_() + 0.5), Urgency.COMBAT, SPEED).withSteering(false));
        // A 60-tick window, for the same reason as in sidestep.
        sidestepUntil = mob.f_19797_ + 60;
    }

    /** The post proved unreachable. WALL_SENTRY → grounded for 1200 ticks. REPAIR → tile marked
     *  unreachable and role dropped. Others → lane freed and the post vetoed for 600 ticks. */
    private void giveUpHold(BlockPos hold) {
        if (mob.siege().role() == SiegeRole.WALL_SENTRY) {
            mob.siege().groundedUntil(mob.f_19797_ + 1200);
            mob.siege().holdPos(null);
        } else if (mob.siege().role() == SiegeRole.REPAIR) {
            DefenseDirector.markRepairUnreachable(hold);
            mob.siege().role(SiegeRole.NONE);
            mob.siege().holdPos(null);
        } else {
            if (mob.m_9236_() instanceof ServerLevel sl) {
                var op = SiegeDirector.operationNear(sl, mob.m_20183_(), 220.0);
                // Lanes are keyed by the mob's UUID.
                if (op != null) op.lanes.remove(mob.m_20148_()); // lane opens for repick
            }
            mob.siege().failPos(hold);
            mob.siege().failPosUntil(mob.f_19797_ + 600);
            mob.siege().holdPos(null);
        }
        // Every branch has cleared holdPos by now, so the order cannot restart at once.
        mob.releaseTask();
        escalator.reset();
    }

    /** Damp horizontal momentum without fighting the fall — downward Y passes through. */
    private void holdGround() {
        Vec3 v = mob.m_20184_();
        // Keeps 20% of horizontal speed. Upward Y is clamped to 0, so a jump is cancelled too; for
        // example, +0.42 becomes 0.
        mob.m_20334_(v.f_82479_ * 0.2, Math.min(0.0, v.f_82480_), v.f_82481_ * 0.2);
    }

    private Entity target() {
        if (mob.m_9236_() instanceof ServerLevel sl) {
            Entity e = sl.m_6815_(mob.siege().moveToId());
            if (e == null || !e.m_6084_()) { mob.siege().moveToId(-1); return null; }
            return e;
        }
        return null;
    }

    /** True when the block below {@code p} has a collision shape. */
    public static boolean postValid(Level level, BlockPos p) {
        BlockPos below = p.m_7495_();
        // Any non-empty collision shape below makes the post valid.
        return !level.m_8055_(below).m_60812_(level, below).m_83281_();
    }
}
