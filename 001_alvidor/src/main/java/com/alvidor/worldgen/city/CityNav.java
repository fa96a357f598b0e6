package com.alvidor.worldgen.city;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.territory.SiegeDamageData;
import com.alvidor.territory.Territories;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * City combat navigation: when a mob and its target are on different sides
 * of a city wall, or the target stands on the wall walk above the mob, the
 * mob is routed through a gate, a saved wall breach or a wall climb.
 */
public final class CityNav {

    private CityNav() {}

    /** A waypoint toward the target through the city's wall, or null when no
     *  detour is needed: no city at either end, both on the same side of the
     *  wall, no crossing found, or the best crossing is within 3 blocks. */
    @Nullable
    public static BlockPos combatWaypoint(ServerLevel level, KenshiMobBase m, LivingEntity target) {
        // The target's city is tried first, then the mob's, so a chase that crosses the wall from
        // either side finds the city.
        CitySites.City c = Territories.cityAt(level, target.m_146903_(), target.m_146907_());
        if (c == null) c = Territories.cityAt(level, m.m_146903_(), m.m_146907_());
        if (c == null) return null;
        CityPlan plan = CityPlan.of(c, level.m_7328_());
        // For example, with flatY 64 the walk stand is 74, and a target at y 73 or above counts as
        // on the wall.
        int walkStand = c.flatY() + 9 + 1; // wall height 9, stand on top
        // target up on the wall while the mob is below → climb to it
        if (target.m_146904_() >= walkStand - 1 && m.m_146904_() < walkStand - 1
                && plan.zoneAt(target.m_146903_(), target.m_146907_()) == CityPlan.Zone.WALL)
            return waypointToPost(level, m, target.m_20183_());
        boolean mOut = plan.zoneAt(m.m_146903_(), m.m_146907_()) == CityPlan.Zone.OUT;
        boolean tOut = plan.zoneAt(target.m_146903_(), target.m_146907_()) == CityPlan.Zone.OUT;
        // Only OUT counts as outside, so WALL, GATE and TOWER tiles count as inside the city. A
        // mob on the wall with a target inside gets no detour here.
        if (mOut == tOut) return null;

        // cheapest crossing: gates first, then saved breaches in the wall ring
        BlockPos best = null; double bd = Double.MAX_VALUE;
        for (CityPlan.Gate g : plan.gates) {
            double d = Math.hypot(m.m_20185_() - g.x(), m.m_20189_() - g.z())
                    + Math.hypot(target.m_20185_() - g.x(), target.m_20189_() - g.z());
            // The cost of a crossing is the mob-to-crossing plus crossing-to-target distance. Gate
            // waypoints sit at ground level, flatY + 1.
            if (d < bd) { bd = d; best = new BlockPos(g.x(), c.flatY() + 1, g.z()); }
        }
        SiegeDamageData siege = SiegeDamageData.get(level);
        // Widened to long before squaring to avoid int overflow. The filter below keeps breaches
        // within a circle of radius + 8 and only on wall, gate or tower tiles.
        long rr = (long) (c.radius() + 8) * (c.radius() + 8);
        for (BlockPos p : siege.breachesNear(new BlockPos(c.cx(), c.flatY(), c.cz()), c.radius() + 8)) {
            long dx = p.m_123341_() - c.cx();
            long dz = p.m_123343_() - c.cz();
            if (dx * dx + dz * dz > rr) continue;
            CityPlan.Zone z = plan.zoneAt(p.m_123341_(), p.m_123343_());
            if (z != CityPlan.Zone.WALL && z != CityPlan.Zone.GATE && z != CityPlan.Zone.TOWER) continue;
            double d = Math.hypot(m.m_20185_() - p.m_123341_(), m.m_20189_() - p.m_123343_())
                    + Math.hypot(target.m_20185_() - p.m_123341_(), target.m_20189_() - p.m_123343_());
            if (d < bd) { bd = d; best = p; }
        }
        if (best == null) return null;
        // The squared distance of 9 equals 3 blocks. A crossing this close is not returned as a
        // waypoint.
        if (best.m_123331_(m.m_20183_()) < 9.0) return null;
        return best;
    }

    /** Counters for {@link #waypointToPost}: climb redirects attempted, those
     *  that found no usable climb, and climbs skipped as blocked.
     *  @return {calls, noMarch, invalid} — read-and-reset, so callers report
     *  per-interval deltas. */
    private static long statCalls = 0, statNoMarch = 0, statInvalid = 0;
    public static long[] telemetry() {
        long[] out = { statCalls, statNoMarch, statInvalid };
        // Counters are cleared on every read, so each call returns the counts since the previous
        // call.
        statInvalid = 0; statNoMarch = 0; statCalls = 0;
        return out;
    }

    /** Re-target a move toward a post on a city's wall walk through the
     *  nearest open climb: first to the climb's foot, then, once close or
     *  already on the stairs, to its top. The post itself is returned when
     *  it is not on the wall walk, the mob is already up there, or no open
     *  climb exists. */
    public static BlockPos waypointToPost(ServerLevel level, KenshiMobBase m, BlockPos post) {
        CitySites.City c = Territories.cityAt(level, post.m_123341_(), post.m_123343_());
        if (c == null) return post;
        int walkStand = c.flatY() + 9 + 1; // wall height 9, stand on top
        // the post is below the wall walk → walk there directly
        if (post.m_123342_() < walkStand - 1) return post;
        // already up on the wall walk → walk there directly
        if (m.m_146904_() >= walkStand - 1) return post;
        // Counts only calls that go on to search for a climb.
        statCalls++;
        CityPlan plan = CityPlan.of(c, level.m_7328_());
        // climb entries: {entryX, entryZ, exitX, exitZ}
        int[] best = null; double bd = Double.MAX_VALUE;
        for (int[] e : plan.climbs) {
            double d = Math.hypot(m.m_20185_() - (e[0] + 0.5), m.m_20189_() - (e[1] + 0.5))
                    + Math.hypot(post.m_123341_() - e[2], post.m_123343_() - e[3]);
            // The cost check comes before climbExists, so block lookups are done only for climbs
            // that would beat the current best. statInvalid counts only those.
            if (d >= bd) continue;
            if (!climbExists(level, c, e)) { statInvalid++; continue; }
            bd = d; best = e;
        }
        if (best == null) { statNoMarch++; return post; }
        double toEntry = Math.hypot(m.m_20185_() - (best[0] + 0.5), m.m_20189_() - (best[1] + 0.5));
        // Above ground level and within 2.5 blocks (6.25 = 2.5²) of the line from the climb's foot
        // to its top counts as already climbing.
        boolean onStairs = m.m_146904_() > c.flatY() + 1
                && distToSegSq(m.m_20185_(), m.m_20189_(),
                    best[0] + 0.5, best[1] + 0.5, best[2] + 0.5, best[3] + 0.5) <= 6.25;
        // Aims for the foot until the mob is within 2.5 blocks of it or is on the stairs; after
        // that it aims for the top, so the target does not switch back mid-climb.
        if (toEntry > 2.5 && !onStairs)
            return new BlockPos(best[0], c.flatY() + 1, best[1]);
        return new BlockPos(best[2], walkStand, best[3]);
    }

    /** Squared planar distance from (px,pz) to the SEGMENT (ax,az)→(bx,bz). */
    private static double distToSegSq(double px, double pz,
                                      double ax, double az, double bx, double bz) {
        double dx = bx - ax, dz = bz - az;
        double len2 = dx * dx + dz * dz;
        // If the foot and top coincide, t is 0 and the distance is to that point.
        double t = len2 <= 1e-6 ? 0.0
                : Mth.m_14008_(((px - ax) * dx + (pz - az) * dz) / len2, 0.0, 1.0);
        double cx = ax + t * dx - px, cz = az + t * dz - pz;
        return cx * cx + cz * cz;
    }

    /** The climb is open: two free blocks at its foot and a free block at its top. */
    private static boolean climbExists(ServerLevel level, CitySites.City c, int[] e) {
        BlockPos entry = new BlockPos(e[0], c.flatY() + 1, e[1]);
        BlockPos exit = new BlockPos(e[2], c.flatY() + 9 + 1, e[3]);
        // The foot needs its own block and the one above free; the top is checked at the
        // walk-stand height, flatY + 10.
        return passable(level, entry)
            && passable(level, entry.m_7494_())
            && passable(level, exit);
    }

    /** A block with an empty collision shape. */
    private static boolean passable(ServerLevel level, BlockPos p) {
        // Only collision is tested, so any block with no collision shape counts as open.
        return level.m_8055_(p).m_60812_(level, p).m_83281_();
    }

}
