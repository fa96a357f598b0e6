/*
 * Movement helpers for sieges. entryWaypoint picks the nearest way into a city from recorded
 * breaches and gate approach points. detourAround bends a path around the city circle, and
 * standable checks whether a mob fits at a block.
 */
package com.alvidor.entity.siege;

import com.alvidor.territory.SiegeDamageData;
import com.alvidor.worldgen.city.CityPlan;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class SiegeWorks {
    private SiegeWorks() {}

    @Nullable public static BlockPos entryWaypoint(ServerLevel level, @Nullable CityPlan plan, BlockPos from) {
        SiegeDamageData siege =
                SiegeDamageData.get(level);
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Compares squared distances; breaches go first and gates replace them only when strictly
        // closer. The result is null when no breach lies within 256 and no gate exists.
        for (BlockPos b : siege.breachesNear(from, ENTRY_SEARCH_RADIUS)) {
            double d = b.m_123331_(from);
            if (d < bestD) {
                bestD = d;
                best = b;
            }
        }
        if (plan != null)
            for (CityPlan.Gate g : plan.gates) {
                // Gate Y is the top surface from the heightmap, ignoring leaves.
                BlockPos gp = new BlockPos(g.approachX(), level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, g.approachX(), g.approachZ()), g.approachZ());
                double d = gp.m_123331_(from);
                if (d < bestD) {
                    bestD = d;
                    best = gp;
                }
            }
        return best;
    }

    private static final int ENTRY_SEARCH_RADIUS = 256;

    // Returns a waypoint on the far side of the city circle when the straight path from -> to would cross it
    @Nullable public static BlockPos detourAround(BlockPos center, int radius, Vec3 from, Vec3 to) {
        double cx = center.m_123341_() + 0.5, cz = center.m_123343_() + 0.5;
        double fx = from.f_82479_ - cx, fz = from.f_82481_ - cz, tx = to.f_82479_ - cx, tz = to.f_82481_ - cz;
        // The city radius is padded by 4; an endpoint already inside that circle gets no detour.
        double rr = (radius + 4.0) * (radius + 4.0);
        if (fx * fx + fz * fz <= rr || tx * tx + tz * tz <= rr) return null;
        double dx = tx - fx, dz = tz - fz, len2 = dx * dx + dz * dz;
        if (len2 < 1.0) return null;
        // Projects the center onto the segment, clamped to its ends, to find the segment's closest
        // approach to the center.
        double t = Math.max(0, Math.min(1, -(fx * dx + fz * dz) / len2));
        double px = fx + dx * t, pz = fz + dz * t;
        if (px * px + pz * pz > rr) return null;
        double af = Math.atan2(fz, fx), at = Math.atan2(tz, tx);
        // The wrapped angle difference takes the shorter arc: from at 10° and to at 350° gives
        // diff -20 and mid 0°.
        double diff = Mth.m_14175_(Math.toDegrees(at - af));
        double mid = af + Math.toRadians(diff / 2);
        // The waypoint sits 12 blocks outside the radius along the bisecting angle, at the start
        // point's height.
        double d = radius + 12;
        return BlockPos.m_274561_(cx + Math.cos(mid) * d, from.f_82480_, cz + Math.sin(mid) * d);
    }

    public static boolean standable(Level level, BlockPos p) {
        // Feet and head blocks need empty collision shapes and the block below a non-empty one.
        return level.m_8055_(p).m_60812_(level, p).m_83281_() && level.m_8055_(p.m_7494_()).m_60812_(level, p.m_7494_()).m_83281_() && !level.m_8055_(p.m_7495_()).m_60812_(level, p.m_7495_()).m_83281_();
    }
}
