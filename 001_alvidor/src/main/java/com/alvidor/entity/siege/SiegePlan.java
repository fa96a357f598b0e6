package com.alvidor.entity.siege;

import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * A settlement-assault plan: the besieging force's {@code camp}, catapult {@code batteries} strung
 * along a front beside the camp within each tier's effective range, and spawn points for ground
 * {@code infantry} around the camp. {@link #target} is the city centre they shell.
 */
public final class SiegePlan {
    /** The besieged city's centre. */
    public final BlockPos target;
    /** Where a catapult battery sits, and which catapult it hosts. */
    public record Battery(BlockPos pos, CatapultTier tier) {}

    public final List<Battery> batteries = new ArrayList<>();
    /** Where each infantry raider spawns. */
    public final List<BlockPos> infantry = new ArrayList<>();
    /** The besieging force's camp centre. */
    public BlockPos camp;

    private SiegePlan(BlockPos target) {
        this.target = target;
    }

    /** Extra distance between the battery corridor and the camp. */
    private static final double CAMP_STANDOFF = 10.0;
    /** Width of the distance band batteries are spread across outside the city margin. */
    private static final double BATTERY_CORRIDOR = 22.0;
    private static final double MIN_CITY_MARGIN = 8.0;
    /** Keep camp tents, patrolling pikes and catapults out of each other's navigation/aggro space. */
    private static final double CAMP_EXCLUSION = 26.0;
    /** Keep catapults inside effective, accurate range instead of only inside raw hitbox range. */
    private static final double RANGE_USE = 0.88;

    /**
     * Plan a siege of {@code center} (with city radius {@code cityRadius}) using the catapults in
     * {@code tiers} and {@code mobs} infantry.
     */
    public static SiegePlan build(ServerLevel level, BlockPos center, int cityRadius,
                                  List<CatapultTier> tiers, int mobs) {
        SiegePlan p = new SiegePlan(center);
        // For a known city, measure from its wall and its territory edge instead of the given radius.
        CitySites.City wallCity = Territories.cityAt(level, center.m_123341_(), center.m_123343_());
        int territoryRadius = cityRadius;
        if (wallCity != null) {
            // Margin checks use the wall half extent, while campDist and minDist use the territory
            // radius.
            cityRadius = CityPlan.of(wallCity, level.m_7328_()).wallHalfExtent();
            territoryRadius = wallCity.radius();
        }

        // ── Camp: prefer a gate axis, else a random angle. ──
        double campAngle = level.f_46441_.m_188500_() * Math.PI * 2.0;
        // Example: territory radius 60 puts the camp about 60 + 22 + 10 = 92 blocks from the
        // centre.
        double campDist = territoryRadius + BATTERY_CORRIDOR + CAMP_STANDOFF;
        BlockPos campCenter = null;
        CitySites.City planCity = Territories.cityAt(level, center.m_123341_(), center.m_123343_());
        if (planCity != null) {
            CityPlan cp = CityPlan.of(planCity, level.m_7328_());
            if (!cp.gates.isEmpty()) {
                List<CityPlan.Gate> gates = new ArrayList<>(cp.gates);
                // Seeded from the level's random source, so gate order follows the world's RNG
                // rather than a fresh seed.
                Collections.shuffle(gates, new Random(level.f_46441_.m_188505_()));
                for (CityPlan.Gate gate : gates) {
                    double a = Math.atan2(gate.z() - center.m_123343_(), gate.x() - center.m_123341_());
                    BlockPos c = campOnAxis(level, center, cityRadius, a, campDist);
                    if (c != null) {
                        campAngle = a;
                        campCenter = c;
                        break;
                    }
                }
                // No gate axis had stable ground, so aim along the first shuffled gate and let
                // dryGround search wider around it.
                if (campCenter == null) {
                    CityPlan.Gate g = gates.get(0);
                    campAngle = Math.atan2(g.z() - center.m_123343_(), g.x() - center.m_123341_());
                }
            }
        }
        if (campCenter == null) {
            campCenter = dryGround(level, center, cityRadius, null,
                    center.m_123341_() + (int) Math.round(Math.cos(campAngle) * campDist),
                    center.m_123343_() + (int) Math.round(Math.sin(campAngle) * campDist), campAngle, campDist);
        }
        p.camp = campCenter;
        // Angle is taken from the actual camp, since dryGround or the axis search may have moved
        // it off campAngle.
        double campA = Math.atan2(p.camp.m_123343_() - center.m_123343_(), p.camp.m_123341_() - center.m_123341_());

        // ── Batteries: strung along the wall side from the camp, at each tier's effective range ──
        double perpX = -Math.sin(campA);
        double perpZ = Math.cos(campA);
        Map<CatapultTier, Double> ranges = new EnumMap<>(CatapultTier.class);
        for (CatapultTier t : CatapultTier.values())
            if (t != CatapultTier.RAM) ranges.put(t, SiegeBallistics.effectiveRange(level, t, Vec3.m_82512_(center)));
        int i = 0;
        for (CatapultTier tier : tiers) {
            // RAM and any tier without a computed range fall back to 20 blocks past the city
            // margin.
            double range = ranges.getOrDefault(tier, cityRadius + MIN_CITY_MARGIN + 20.0);
            double minDist = Math.max(cityRadius + MIN_CITY_MARGIN, territoryRadius + 6.0);
            // Without the outer min, batteries stay within 22 blocks beyond minDist. Without the
            // inner max, they stay at least 6 blocks beyond it, even when 88% of range falls short
            // of that. Example: wall 40, territory 60, range 100 gives minDist max(48, 66) = 66
            // and maxDist min(88, max(72, 88)) = 88.
            double maxDist = Math.min(minDist + BATTERY_CORRIDOR, Math.max(minDist + 6.0, range * RANGE_USE));
            int row = i % 5;
            // Row cycles 0 to 4, so successive batteries step by quarters across the corridor, and
            // the sixth returns to minDist.
            double cruiseDist = minDist + (maxDist - minDist) * (row / 4.0);
            // Start directly forward of the camp, then spread laterally just far enough to clear
            // the camp while staying inside each range envelope.
            double radialGap = Math.abs(cruiseDist - campDist);
            double safeDist = 30.0;
            // Lateral offset that puts the battery at least 30 blocks from the nominal camp point
            // on the axis. Example: radialGap 18 gives sqrt(900 - 324) = 24. There is no offset
            // once the gap reaches 30.
            double clearSpan = radialGap < safeDist
                    ? Math.sqrt(safeDist * safeDist - radialGap * radialGap) : 0.0;
            double side = (i % 2 == 0) ? 1.0 : -1.0;
            // Integer i / 2 alternates sides in pairs and adds 14 blocks per pair: i = 0 at
            // +clear, 1 at -clear, 2 at +(clear + 14), 3 at -(clear + 14).
            double lat = side * (clearSpan + (i / 2) * 14.0);
            int bx = center.m_123341_() + (int) Math.round(Math.cos(campA) * cruiseDist + perpX * lat);
            int bz = center.m_123343_() + (int) Math.round(Math.sin(campA) * cruiseDist + perpZ * lat);
            double angle = Math.atan2(bz - center.m_123343_(), bx - center.m_123341_());
            // Batteries pass the camp so they land outside its exclusion ring. Infantry pass null
            // because they spawn inside it.
            p.batteries.add(new Battery(dryGround(level, center, cityRadius, p.camp, bx, bz,
                    angle, Math.hypot(bx - center.m_123341_(), bz - center.m_123343_())), tier));
            i++;
        }

        // ── Infantry milling near the camp ──
        for (int n = 0; n < mobs; n++) {
            // Consecutive raiders are about 137.5 degrees apart, so they fan around the camp
            // instead of lining up. The radius cycles through 3 to 11 blocks.
            double a = n * 2.399963;
            double r = 3 + (n % 9);
            int mx = p.camp.m_123341_() + (int) Math.round(Math.cos(a) * r);
            int mz = p.camp.m_123343_() + (int) Math.round(Math.sin(a) * r);
            p.infantry.add(dryGround(level, center, cityRadius, null, mx, mz,
                    Math.atan2(mz - center.m_123343_(), mx - center.m_123341_()),
                    Math.sqrt(Math.pow(mx - center.m_123341_(), 2) + Math.pow(mz - center.m_123343_(), 2))));
        }
        return p;
    }

    /**
     * Relocate a battery whose ground is no longer suitable: search around the failed post for
     * stable ground, falling back to the regular dry-ground pick.
     */
    public static BlockPos relocateBattery(ServerLevel level, BlockPos center, int cityRadius,
                                           @Nullable BlockPos camp, BlockPos failedPos) {
        double homeA = Math.atan2(failedPos.m_123343_() - center.m_123343_(), failedPos.m_123341_() - center.m_123341_());
        double dist = Math.hypot(failedPos.m_123341_() - center.m_123341_(), failedPos.m_123343_() - center.m_123343_());
        // Search outward/laterally from the old post in fixed steps.
        for (int step = 1; step <= 10; step++) {
            for (int side = 1; side >= -1; side -= 2) {
                // Step 0 is skipped, so the failed post itself is never retried. Angles reach ±2.5
                // rad, and each is tried at dist, dist + 15 and dist + 30.
                double a = homeA + side * step * 0.25;
                for (int d = 0; d <= 2; d++) {
                    double q = dist + d * 15;
                    int x = center.m_123341_() + (int) Math.round(Math.cos(a) * q);
                    int z = center.m_123343_() + (int) Math.round(Math.sin(a) * q);
                    BlockPos pad = ground(level, x, z);
                    // As strict as the initial placement.
                    if (stableGround(level, center, cityRadius, camp, pad)) return pad;
                }
            }
        }
        return dryGround(level, center, cityRadius, camp, failedPos.m_123341_(), failedPos.m_123343_(), homeA, dist);
    }

    private static BlockPos ground(ServerLevel level, int x, int z) {
        // The surface height ignores leaves, so pads sit on the ground under trees.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, y, z);
    }

    private static boolean notInCity(BlockPos center, int radius, BlockPos pos) {
        // Long arithmetic keeps the squared distance from overflowing int.
        long dx = pos.m_123341_() - center.m_123341_();
        long dz = pos.m_123343_() - center.m_123343_();
        double r = radius + MIN_CITY_MARGIN;
        return dx * dx + dz * dz >= r * r;
    }

    private static boolean notInCamp(@Nullable BlockPos camp, BlockPos pos) {
        if (camp == null) return true;
        long dx = pos.m_123341_() - camp.m_123341_();
        long dz = pos.m_123343_() - camp.m_123343_();
        double r = CAMP_EXCLUSION;
        return dx * dx + dz * dz >= r * r;
    }

    private static boolean dry(ServerLevel level, BlockPos p) {
        // Both the spot and the block under it must be free of fluid.
        return level.m_6425_(p).m_76178_() && level.m_6425_(p.m_7495_()).m_76178_();
    }

    /** Dry-looking is not enough: a spot resting on air above fluid (a bridge) is rejected. */
    private static boolean notBridge(ServerLevel level, BlockPos p) {
        for (int d = 1; d <= 4; d++) {
            BlockPos below = p.m_6625_(d);
            // Fluid within 4 blocks below, before reaching a solid block, marks a bridge. Four
            // blocks of air also fail.
            if (!level.m_6425_(below).m_76178_()) return false;
            if (!level.m_8055_(below).m_60795_()) return true;
        }
        return false;
    }

    /** Rejects a spot lying more than 5 blocks below at least three of its four neighbours 12 blocks away. */
    private static boolean notLowland(ServerLevel level, int x, int z) {
        int h = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        int lower = 0;
        for (int[] d : new int[][]{{12, 0}, {-12, 0}, {0, 12}, {0, -12}}) {
            int edge = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + d[0], z + d[1]);
            if (h < edge - 5) lower++;
        }
        // Passes when fewer than 3 of the 4 neighbours are more than 5 blocks higher.
        return lower < 3;
    }

    private static boolean stableGround(ServerLevel level, BlockPos center, int radius,
                                        @Nullable BlockPos camp, BlockPos pos) {
        // Ordered cheapest first. World lookups run only once the spot is outside the city and
        // camp rings.
        return notInCity(center, radius, pos)
                && notInCamp(camp, pos)
                && dry(level, pos)
                && notBridge(level, pos)
                && notLowland(level, pos.m_123341_(), pos.m_123343_());
    }

    /** Search along the given axis, alternately farther and nearer around {@code baseDist}, for stable
     *  camp ground; {@code null} when none is found. */
    @Nullable
    private static BlockPos campOnAxis(ServerLevel level, BlockPos center, int radius,
                                       double angle, double baseDist) {
        double minimum = radius + MIN_CITY_MARGIN;
        for (int i = 0; i <= 20; i++) {
            double side = (i % 2 == 0) ? 1.0 : -1.0;
            // Offsets run 0, -6, +6, -12, +12 and so on up to +60. Distances are clamped so they
            // never fall inside the city margin.
            double lateral = side * ((i + 1) / 2) * 6.0;
            double d = Math.max(minimum, baseDist + lateral);
            int x = center.m_123341_() + (int) Math.round(Math.cos(angle) * d);
            int z = center.m_123343_() + (int) Math.round(Math.sin(angle) * d);
            BlockPos pad = ground(level, x, z);
            if (stableGround(level, center, radius, null, pad)) return pad;
        }
        return null;
    }

    private static BlockPos dryGround(ServerLevel level, BlockPos center, int radius,
                                      @Nullable BlockPos camp, int x, int z, double angle, double dist) {
        // Prefer stable ground near the requested spot, searching sideways and back toward the city.
        BlockPos pad = ground(level, x, z);
        if (stableGround(level, center, radius, camp, pad)) return pad;
        double minimum = radius + MIN_CITY_MARGIN;
        for (int r = 1; r <= 12; r++)
            for (int side = 1; side >= -1; side -= 2) {
            // Angles widen by 0.12 rad up to ±1.44. Each is tried at dist and then up to 24 blocks
            // nearer, never inside the margin.
            double a = angle + side * r * 0.12;
            for (int k = 0; k <= 24; k += 6) {
                double d = Math.max(minimum, dist - k);
                int nx = center.m_123341_() + (int) Math.round(Math.cos(a) * d);
                int nz = center.m_123343_() + (int) Math.round(Math.sin(a) * d);
                BlockPos q = ground(level, nx, nz);
                if (stableGround(level, center, radius, camp, q)) return q;
            }
        }
        // Raw dry is a last lane, still outside the wall margin and the army's exclusion ring.
        pad = ground(level, x, z);
        // Fallback order: dry at the spot, then dry along the arc at dist, then the spot ignoring
        // fluid, then the ray fallback below.
        if (dry(level, pad) && notInCity(center, radius, pad) && notInCamp(camp, pad)) return pad;
        for (int r = 1; r <= 12; r++) for (int side = 1; side >= -1; side -= 2) {
            double a = angle + side * r * 0.12;
            int nx = center.m_123341_() + (int) Math.round(Math.cos(a) * Math.max(minimum, dist));
            int nz = center.m_123343_() + (int) Math.round(Math.sin(a) * Math.max(minimum, dist));
            BlockPos q = ground(level, nx, nz);
            if (dry(level, q) && notInCity(center, radius, q) && notInCamp(camp, q)) return q;
        }
        if (notInCity(center, radius, pad) && notInCamp(camp, pad)) return pad;
        // True fallback: step outside the camp's exclusion zone in that same outward direction.
        double fallback = minimum;
        if (camp != null) {
            // By the triangle inequality, a point at this radius on any ray is at least
            // CAMP_EXCLUSION from the camp. This last pick is never checked, so this method always
            // returns a position.
            double campDist = Math.hypot(center.m_123341_() - camp.m_123341_(), center.m_123343_() - camp.m_123343_()) + CAMP_EXCLUSION;
            fallback = Math.max(fallback, campDist);
        }
        int fx = center.m_123341_() + (int) Math.round(Math.cos(angle) * fallback);
        int fz = center.m_123343_() + (int) Math.round(Math.sin(angle) * fallback);
        return ground(level, fx, fz);
    }
}
