package com.alvidor.alife;

import com.alvidor.factions.FactionId;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.faction.FactionTerritory;
import com.alvidor.worldgen.faction.WorldFaction;

import net.minecraft.server.level.ServerLevel;

/**
 * Where guard patrols walk.
 */
public final class PatrolCircuit {
    private PatrolCircuit() {}

    /** Forward look-ahead along the heading (blocks). */
    static final double LOOKAHEAD = 12.0;
    /** Search radius for a road near the look-ahead point (blocks). */
    static final double ROAD_FIND = 26.0;
    /** Wider fallback search radius for any road (blocks). */
    static final double APPROACH_FIND = 220.0;
    /** Waypoint distance (blocks). */
    public static final double WAYPOINT = 20.0;

    /**
     * New unit heading / next waypoint.
     *
     * @return {@code [dirX, dirZ, targetX, targetZ]}.
     */
    public static double[] heading(ServerLevel level, KenshiTerrainDensityFunction tdf,
                                   double x, double z, double dx, double dz,
                                   WorldFaction home, FactionId fid,
                                   double homeX, double homeZ) {
        // Garrisons outside their own territory head home.
        boolean route = home != WorldFaction.WILDERNESS;
        // A garrison standing outside its land walks straight home and skips the road search.
        if (route && foreign(
                FactionTerritory.ownerAt(level, tdf, (int) x, (int) z), home, fid)) {
            return toward(x, z, homeX, homeZ, dx, dz);
        }
        // Look for a road just ahead.
        double ax = x + dx * LOOKAHEAD, az = z + dz * LOOKAHEAD;
        // Roads are sought around a point twelve blocks ahead, so the patrol prefers roads in
        // front of it.
        double[] road = AgentSystem.nearestRoadPoint(level, tdf, ax, az, ROAD_FIND);
        if (road == null) {
            // Nothing ahead — steer toward the nearest road further out; if none, head home.
            double[] near = AgentSystem.nearestRoadPoint(level, tdf, x, z, APPROACH_FIND);
            return near != null
                    ? toward(x, z, near[0], near[1], dx, dz)
                    : toward(x, z, homeX, homeZ, dx, dz);
        }
        if (foreign(FactionTerritory.ownerAt(level, tdf, (int) road[0], (int) road[1]), home, fid)) {
            // When the road ahead lies in forbidden land, the patrol turns around instead of
            // entering it.
            return reverse(x, z, dx, dz);
        }
        return toward(x, z, road[0], road[1], dx, dz);
    }

    /** Turn around: reversed heading with a waypoint {@link #WAYPOINT} behind. */
    public static double[] reverse(double x, double z, double dx, double dz) {
        // For example, at (100, 50) heading (1, 0), the result is heading (-1, 0) with target (80,
        // 50).
        return new double[]{ -dx, -dz, x - dx * WAYPOINT, z - dz * WAYPOINT };
    }

    /**
     * True if {@code zone} is forbidden vs {@code home}. Garrisons: anything not their land.
     * Wanderers: any other faction's land.
     */
    static boolean foreign(WorldFaction zone, WorldFaction home, FactionId fid) {
        if (home != WorldFaction.WILDERNESS) return zone != home;
        // A wanderer may walk wilderness and its own faction's land.
        return zone != WorldFaction.WILDERNESS && zone.toFactionId() != fid;
    }

    /** Unit heading + waypoint up to {@link #WAYPOINT} from (x,z). */
    private static double[] toward(double x, double z, double tx, double tz,
                                   double fdx, double fdz) {
        double vx = tx - x, vz = tz - z;
        double len = Math.hypot(vx, vz);
        // At 0.6 blocks or less, the old heading is kept rather than normalising a near-zero
        // vector.
        if (len > 0.6) { fdx = vx / len; fdz = vz / len; }
        double wd = Math.min(len, WAYPOINT);
        // For example, a target 50 blocks off gives a waypoint 20 blocks along, and one 10 blocks
        // off gives 10. Under 2 blocks, the waypoint is a full 20 ahead, so the patrol keeps
        // moving.
        if (len < 2.0) wd = WAYPOINT; // already on it — keep walking forward
        return new double[]{ fdx, fdz, x + fdx * wd, z + fdz * wd };
    }
}
