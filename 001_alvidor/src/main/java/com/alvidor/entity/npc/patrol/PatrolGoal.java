package com.alvidor.entity.npc.patrol;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.RoadNetwork;
import com.alvidor.worldgen.faction.FactionTerritory;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Patrol = a sweep along the road network inside the home faction's zone. The
 * group leader walks road→road and turns back at dead ends or zone borders; the
 * other members follow in a column. Outside the home zone it heads back home.
 */
public class PatrolGoal extends Goal {
    private static final double LOOKAHEAD = 12;   // how far ahead along the heading to look for road
    private static final double ROAD_FIND = 26;   // search radius for a road near the lookahead point
    private static final double APPROACH_FIND = 220; // search radius for any road to return to
    private static final double ON_ROAD = 5;      // close enough to re-aim
    private static final double WALK_LEAD  = 0.8;  // follow base speed
    private static final double LEADER_RANGE = 80;
    // FOLLOW geometry: stop closing up inside SPACING, start again beyond twice it.
    private static final double SPACING    = 2.0;
    private static final double SLOT_TOL   = 1.4;
    private final KenshiMobBase mob;
    private KenshiTerrainDensityFunction tdf;
    private double dirX = 1, dirZ = 0;
    private WorldFaction homeFaction;
    private int repath = 0, reverseCd = 0;
    private double lastX, lastZ; private int stuckTicks = 0;
    private int[] homeTarget = null; private int homeScanCd = 0;

    public PatrolGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    private KenshiTerrainDensityFunction tdf() {
        if (tdf == null) {
            KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
            if (bs != null) tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        }
        return tdf;
    }

    @Override public boolean m_8036_() {
        BehaviorRole r = mob.brain().role();
        if (r != BehaviorRole.PATROL && r != BehaviorRole.WANDERER) return false;
        if (mob.isDown() || mob.isCrawling()) return false;
        return mob.m_5448_() == null || !mob.m_5448_().m_6084_();
    }
    @Override public boolean m_8045_() { return m_8036_(); }
    @Override public void m_8041_() {}
    @Override public void m_8056_() {
        homeFaction = mob.brain().patrolHome() != null ? mob.brain().patrolHome() : WorldFaction.homeOf(mob.getFactionId());
        segsCache = null; segsCd = 0; groupCd = 0;   // rebuild the group lock + road cache on (re)start
        // Set the heading along the nearest road segment.
        RoadNetwork.Seg s = nearestSeg();
        if (s != null) { dirX = s.x2() - s.x1(); dirZ = s.z2() - s.z1(); norm(); }
        repath = 0; stuckTicks = 0; nudgeTicks = 0; homeTarget = null; homeScanCd = 0;
        lastX = mob.m_20185_(); lastZ = mob.m_20189_();
    }

    private KenshiMobBase leader = null; // cached group leader
    private KenshiMobBase predecessor = null; // who we trail in the column
    private int myRank = 0;              // formation rank (0 = front)
    private boolean followMoving = false; // FOLLOW-mode hysteresis latch
    private int groupCd = 0;
    private java.util.List<RoadNetwork.Seg> segsCache = null; private int segsCd = 0;

    @Override public void m_8037_() {
        mob.m_6858_(false); // not aggressive while patrolling

        // Recompute group membership only every 10 ticks or when the leader/predecessor is gone.
        if (--groupCd <= 0 || (leader != mob && (leader == null || !leader.m_6084_()))
                || (predecessor != null && !predecessor.m_6084_())) {
            computeGroup(); groupCd = 10;
        }
        if (leader != mob) {
            // FORMATION: not the front rank → trail the predecessor (or the leader).
            KenshiMobBase ahead = predecessor != null ? predecessor : leader;
            double dsq = mob.m_20280_(ahead);
            // HYSTERESIS: close up until inside the slot, then HOLD until it
            // drifts clearly out — no stop/start jitter at one fixed threshold.
            double near = SPACING, far = SPACING * 2;
            if (followMoving) { if (dsq < near * near) followMoving = false; }
            else if (dsq > far * far) followMoving = true;
            if (followMoving) {
                if (--repath <= 0) { repath = 5;
                    // Speed up the further behind we are, capped at 1.6×.
                    double dist = Math.sqrt(dsq);
                    double mul = Math.min(1.6, Math.max(1.0, 1.0 + (dist - SPACING) * 0.12));
                    mob.locomotion.request(new MoveIntent(ahead.m_20182_(), Urgency.PATROL, WALK_LEAD * mul)
                            .withSteering(false));
                }
            } else mob.locomotion.hold();
            return;
        }

        if (reverseCd > 0) reverseCd--;
        boolean hasHome = homeFaction != WorldFaction.WILDERNESS;
        if (hasHome && zoneAt((int) mob.m_20185_(), (int) mob.m_20189_()) != homeFaction) {
            // OUTSIDE its zone → periodically scan for an in-zone point and walk toward it.
            if (--homeScanCd <= 0 || homeTarget == null) {
                homeScanCd = 40; homeTarget = findHome();
            }
            if (homeTarget != null) { dirX = homeTarget[0] - mob.m_20185_(); dirZ = homeTarget[1] - mob.m_20189_(); norm(); }
            double wx = mob.m_20185_() + dirX * 20, wz = mob.m_20189_() + dirZ * 20;
            if (--repath <= 0) { repath = 8;
                mob.locomotion.request(new MoveIntent(new Vec3(wx, mob.m_20186_(), wz), Urgency.PATROL, 1.05)
                        .withSteering(false)); }
            if (mob.m_20275_(lastX, mob.m_20186_(), lastZ) < 0.04) stuckTicks++; else stuckTicks = 0;
            lastX = mob.m_20185_(); lastZ = mob.m_20189_();
            if (stuckTicks > 20 || nudgeTicks > 0) { nudgeForward(); }
            return;
        }

        // INSIDE its zone → sweep road-to-road.
        {
            double[] onRoad = nearestRoadPoint(mob.m_20185_(), mob.m_20189_(), APPROACH_FIND);
            if (onRoad == null) {
                // No road in range: keep walking the heading, nudging when stuck.
                if (mob.m_20275_(lastX, mob.m_20186_(), lastZ) < 0.04) stuckTicks++; else stuckTicks = 0;
                lastX = mob.m_20185_(); lastZ = mob.m_20189_();
                if (stuckTicks > 25 || nudgeTicks > 0) { nudgeForward(); return; }
                if (--repath <= 0) { repath = 10;
                    mob.locomotion.request(new MoveIntent(new Vec3(mob.m_20185_() + dirX * 16, mob.m_20186_(),
                            mob.m_20189_() + dirZ * 16), Urgency.PATROL, 0.8).withSteering(false)); }
                return;
            }
            // Off the road → walk back onto it before looking ahead.
            double adx = onRoad[0] - mob.m_20185_(), adz = onRoad[1] - mob.m_20189_();
            if (adx * adx + adz * adz > ON_ROAD * ON_ROAD) {
                dirX = adx; dirZ = adz; norm();
                if (--repath <= 0) { repath = 10;
                    mob.locomotion.request(new MoveIntent(new Vec3(onRoad[0], mob.m_20186_(), onRoad[1]), Urgency.PATROL,
                            0.8).withSteering(false)); }
                return;
            }
        }
        // Aim AHEAD along the heading so it traces the road.
        double fx = mob.m_20185_() + dirX * LOOKAHEAD, fz = mob.m_20189_() + dirZ * LOOKAHEAD;
        double[] road = nearestRoadPoint(fx, fz, ROAD_FIND);
        boolean leavingHome = road != null && foreignZone(zoneAt((int) road[0], (int) road[1]));
        if (road == null || leavingHome) {
            // Dead end or about to exit its zone → flip the heading.
            if (reverseCd == 0) { dirX = -dirX; dirZ = -dirZ; reverseCd = 30; }
            return;
        }
        double tx = road[0], tz = road[1];
        // Steer the heading toward the road point, only if it is a real distance away.
        double ndx = tx - mob.m_20185_(), ndz = tz - mob.m_20189_();
        double nl = Math.hypot(ndx, ndz);
        if (nl > 0.6) { dirX = ndx / nl; dirZ = ndz / nl; }

        if (mob.m_20275_(lastX, mob.m_20186_(), lastZ) < 0.04) stuckTicks++; else stuckTicks = 0;
        lastX = mob.m_20185_(); lastZ = mob.m_20189_();
        // Long stuck → drop check / nudge.
        if (stuckTicks > 25 || nudgeTicks > 0) { nudgeForward(); return; }
        if (--repath <= 0) { repath = 10;
            mob.locomotion.request(new MoveIntent(new Vec3(tx, mob.m_20186_(), tz), Urgency.PATROL, 0.8)
                    .withSteering(false)); }
    }

    private int nudgeTicks = 0;
    // Turn back at a sheer drop ahead; otherwise push straight forward for a few ticks.
    private void nudgeForward() {
        if (dropAhead()) {                       // a sheer drop — a nav dead-end (roof/cliff)
            if (reverseCd == 0) { dirX = -dirX; dirZ = -dirZ; reverseCd = 30; }   // walk back, don't stand
            nudgeTicks = 0; stuckTicks = 0; lastX = mob.m_20185_(); lastZ = mob.m_20189_();   // fresh escape budget
            return;
        }
        if (nudgeTicks <= 0) { nudgeTicks = 12; }    // ~0.6s of shuffle past the bump / edge
        nudgeTicks--;
        mob.m_21566_().m_6849_(mob.m_20185_() + dirX * 2, mob.m_20186_(), mob.m_20189_() + dirZ * 2, 0.8);
        if (nudgeTicks == 0) { stuckTicks = 0; lastX = mob.m_20185_(); lastZ = mob.m_20189_(); }   // off it — reset detection
    }

    // true if 1-2 blocks ahead along the heading there is no ground within 3 blocks below our feet.
    private boolean dropAhead() {
        if (!(mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) return false;
        int wy = net.minecraft.util.Mth.m_14107_(mob.m_20186_());
        for (int d = 1; d <= 2; d++) {
            int x = net.minecraft.util.Mth.m_14107_(mob.m_20185_() + dirX * d), z = net.minecraft.util.Mth.m_14107_(mob.m_20189_() + dirZ * d);
            if (empty(sl, x, wy - 1, z) && empty(sl, x, wy - 2, z) && empty(sl, x, wy - 3, z)) return true;
        }
        return false;
    }
    private static boolean empty(net.minecraft.server.level.ServerLevel sl, int x, int y, int z) {
        net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(x, y, z);
        return sl.m_8055_(p).m_60812_(sl, p).m_83281_();
    }

    // Scan outward in rings for an in-zone point (to walk home to); null if none near.
    private int[] findHome() {
        for (int r = 64; r <= 512; r += 64)
            for (int a = 0; a < 8; a++) {
                double ang = a * Math.PI / 4;
                int x = (int) (mob.m_20185_() + Math.cos(ang) * r), z = (int) (mob.m_20189_() + Math.sin(ang) * r);
                if (zoneAt(x, z) == homeFaction) return new int[]{x, z};
            }
        return null;
    }

    // Cached road segments near the mob — rebuilt every 20 ticks or after moving more than 32 blocks.
    private java.util.List<RoadNetwork.Seg> segs() {
        if (!(mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) return java.util.List.of();
        double dx = mob.m_20185_() - segsX, dz = mob.m_20189_() - segsZ;
        if (segsCache == null || --segsCd <= 0 || dx * dx + dz * dz > 1024) {
            segsCache = RoadNetwork.nearIfReady(sl.m_7328_(), tdf(), (int) mob.m_20185_(), (int) mob.m_20189_());
            segsCd = 20; segsX = mob.m_20185_(); segsZ = mob.m_20189_();
        }
        return segsCache;
    }
    private double segsX, segsZ;

    // closest point on any (cached) road segment within maxDist
    private double[] nearestRoadPoint(double x, double z, double maxDist) {
        java.util.List<RoadNetwork.Seg> segs = segs();
        double[] best = null; double bestD = maxDist * maxDist;
        for (RoadNetwork.Seg s : segs) {
            double[] p = project(x, z, s); double d = sqDist(x, z, p[0], p[1]);
            if (s.abandoned()) d *= 2.5;   // prefer a maintained road
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }
    // Formation: within my patrol group, the leader is the member with the lowest
    // entity id, my predecessor the one with the largest id below mine, and my
    // rank the number of members with a lower id.
    private void computeGroup() {
        leader = mob; predecessor = null; myRank = 0;
        long myGroup = mob.brain().patrolGroupId();
        if (myGroup == 0) return;
        int predId = Integer.MIN_VALUE; // largest id BELOW mine = the rank just ahead
        AABB box = mob.m_20191_().m_82400_(LEADER_RANGE);
        for (KenshiMobBase o : mob.m_9236_().m_6443_(KenshiMobBase.class, box,
                e -> e.m_6084_() && e.brain().patrolGroupId() == myGroup && e.brain().role() == BehaviorRole.PATROL)) {
            int id = o.m_19879_();
            if (id < mob.m_19879_()) { myRank++; if (id > predId) { predId = id; predecessor = o; } }
            if (id < leader.m_19879_()) leader = o;
        }
    }
    // Nearest road segment within 26 blocks of the mob.
    private RoadNetwork.Seg nearestSeg() {
        java.util.List<RoadNetwork.Seg> segs = segs();
        RoadNetwork.Seg best = null; double bestD = 26 * 26;
        for (RoadNetwork.Seg s : segs) {
            double[] p = project(mob.m_20185_(), mob.m_20189_(), s); double d = sqDist(mob.m_20185_(), mob.m_20189_(), p[0], p[1]);
            if (s.abandoned()) d *= 2.5;   // prefer a maintained road
            if (d < bestD) { bestD = d; best = s; }
        }
        return best;
    }
    private static double[] project(double px, double pz, RoadNetwork.Seg s) {
        double dx = s.x2() - s.x1(), dz = s.z2() - s.z1();
        double len2 = dx * dx + dz * dz;
        double t = len2 <= 0 ? 0 : ((px - s.x1()) * dx + (pz - s.z1()) * dz) / len2;
        t = Math.max(0, Math.min(1, t));
        return new double[]{s.x1() + dx * t, s.z1() + dz * t};
    }
    // The faction territory owning (x,z).
    private WorldFaction zoneAt(int x, int z) {
        if (mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)
            return FactionTerritory.ownerAt(sl, tdf(), x, z);
        return WorldFaction.WILDERNESS;
    }
    // zone foreign to this patrol's HOME faction (road leaving home, or into another power).
    private boolean foreignZone(WorldFaction z) {
        if (homeFaction != WorldFaction.WILDERNESS) return z != homeFaction;
        return z != WorldFaction.WILDERNESS && z.toFactionId() != mob.getFactionId();
    }
    private void norm() { double l = Math.hypot(dirX, dirZ); if (l > 0.001) { dirX /= l; dirZ /= l; } }
    private static double sqDist(double ax, double az, double bx, double bz) { double dx = ax - bx, dz = az - bz; return dx * dx + dz * dz; }
}
