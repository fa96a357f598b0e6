package com.alvidor.war.siege;

import com.alvidor.util.LoadedChunks;
import com.alvidor.war.Campaign;
import com.alvidor.war.Targets;
import com.alvidor.worldgen.city.CityIndex;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A sizing pass over a city: where an attacking host can get in, how far it must go to be inside, and
 *  which ground it must reach.
 *
 *  <p>The spatial picture comes from {@link CityPlan}: the wall ring, every gate, the plaza and the
 *  scorpion towers. {@link CityIndex} is only read to find storehouses to raid.
 *
 *  <p>Targets that are not known cities get the flat beacon: a ring of approaches around a point. */
public final class CityAnalysis {

    /** Extra cost of breaching a wall instead of walking in through a gate. */
    public static final double BREACH_COST = 60.0;
    /** Reach of a placed scorpion tower. */
    public static final double TOWER_RANGE = 60.0;
    static final int STEP_DEG = 10;

    public record Entry(int x, int z, boolean gate, int wallX, int wallZ) {}
    public record Goal(int x, int z, String kind) {}

    public final int cx, cz;
    public final int flatY, wallTop, radius;
    /** Horizontal depth of one wall, used to find wall columns when there is no plan. */
    public final int wallDepth;
    /** True when a ray from the centre met the wall ring; manual analyses are always walled, beacons
     *  never. */
    public final boolean walled;
    public final List<Entry> entries;
    public final List<Goal> goals;
    /** Placed scorpion towers, as {x, z}. */
    public final List<int[]> towers;

    /** The fortification plan this analysis was sized against, or null for beacon and manual analyses,
     *  which then fall back to {@link #wallDepth} and {@link #radius}. */
    @Nullable
    public final CityPlan plan;

    /** How far past the wall point a blocker search reaches. */
    private static final int RAY_PAST = 9;

    private CityAnalysis(int cx, int cz, int flatY, int wallTop, int radius, int wallDepth, boolean walled,
            List<Entry> entries, List<Goal> goals, List<int[]> towers, @Nullable CityPlan plan) {
        this.cx = cx; this.cz = cz; this.flatY = flatY; this.wallTop = wallTop; this.radius = radius;
        this.wallDepth = wallDepth; this.walled = walled;
        this.entries = entries; this.goals = goals; this.towers = towers; this.plan = plan;
    }

    /** The full reading for a campaign target: a known city is sized from its plan, anything else gets
     *  the beacon. */
    public static CityAnalysis of(ServerLevel level, Campaign.Target t, Campaign.Intent intent) {
        // An empty key skips the city lookup and goes straight to the beacon.
        CitySites.City city = t.key().isEmpty() ? null : Targets.city(level, t.name());
        return city == null ? beacon(t) : city(level, city, intent);
    }

    /** A city, read and sized at once. CityPlan supplies the gates, walls and plaza; goals for a raid come
     *  from what is actually stored in the city's buildings. */
    public static CityAnalysis city(ServerLevel level, CitySites.City city, Campaign.Intent intent) {
        CityPlan plan = CityPlan.of(city, level.m_7328_());
        int flatY = city.flatY();
        int wallTop = flatY + CityPlan.wallH(city) + CityPlan.parapetH(city);

        List<Entry> entries = new ArrayList<>();
        for (CityPlan.Gate g : plan.gates) {
            entries.add(new Entry(g.approachX(), g.approachZ(), true, g.x(), g.z()));
        }

        // Breach entries: along each bearing, the first wall or tower cell, and a point just outside the
        // wall where the ray leaves it.
        boolean walled = false;
        // Searches 28 blocks past the footprint half extent so rays cross the whole wall ring.
        int reach = CityPlan.footprintHalfExtent(city.rank(), city.town()) + 20 + 8;
        for (int deg = 0; deg < 360; deg += STEP_DEG) {
            double a = Math.toRadians(deg);
            double dx = Math.cos(a), dz = Math.sin(a);
            int wallX = Integer.MIN_VALUE, wallZ = 0;
            for (int r = 0; r <= reach; r++) {
                int x = city.cx() + (int) Math.round(dx * r), z = city.cz() + (int) Math.round(dz * r);
                CityPlan.Zone zone = plan.zoneAt(x, z);
                // Only the first wall or tower cell along the ray is kept as the wall point; later
                // ones are ignored.
                if (wallX == Integer.MIN_VALUE && (zone == CityPlan.Zone.WALL || zone == CityPlan.Zone.TOWER)) {
                    wallX = x; wallZ = z; walled = true;
                }
                // A breach entry is added only when the ray leaves the wall within reach; it is
                // placed 4 blocks further out along the bearing.
                if (wallX != Integer.MIN_VALUE && zone == CityPlan.Zone.OUT) {
                    entries.add(new Entry(x + (int) Math.round(dx * 4), z + (int) Math.round(dz * 4), false, wallX, wallZ));
                    break;
                }
            }
        }
        // Reached only when the plan has no gates and no ray crossed a wall.
        if (entries.isEmpty()) { // no gate and no wall found: a ring of approaches around the city
            int r = city.radius() + 4;
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4;
                int x = city.cx() + (int) Math.round(Math.cos(a) * r);
                int z = city.cz() + (int) Math.round(Math.sin(a) * r);
                // Gate entries on their own wall point: no breach surcharge, and inward() falls
                // back to the centre's direction.
                entries.add(new Entry(x, z, true, x, z));
            }
        }

        // Goals: a capture aims at the plaza and any barracks; otherwise at buildings holding chests,
        // falling back to the plaza when there are none.
        List<Goal> goals = new ArrayList<>();
        if (intent == Campaign.Intent.CAPTURE) {
            goals.add(new Goal(plan.plazaX, plan.plazaZ, "plaza"));
            for (CityPlan.Lot l : plan.lots) {
                if (l.building() != null && (l.building().contains("barrack") || l.building().contains("garrison"))) {
                    goals.add(new Goal(l.cx(), l.cz(), "barracks"));
                }
            }
        } else {
            for (CityIndex.Building b : CityIndex.of(level, city).buildings()) {
                if (!b.of(CityIndex.Kind.CHEST).isEmpty()) goals.add(new Goal(b.lot().cx(), b.lot().cz(), "store"));
            }
            if (goals.isEmpty()) goals.add(new Goal(plan.plazaX, plan.plazaZ, "plaza"));
        }

        return new CityAnalysis(city.cx(), city.cz(), flatY, wallTop, city.radius(), 7, walled, entries, goals, plan.scorpionTowers, plan);
    }

    /** A target with no wall to measure: eight approaches around a point. */
    static CityAnalysis beacon(Campaign.Target t) {
        List<Entry> entries = new ArrayList<>();
        // Radius is at least 8, and approaches stand 4 beyond it; a radius of 3 puts them 12
        // blocks out.
        int r = Math.max(8, t.radius());
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            int x = t.x() + (int) Math.round(Math.cos(a) * (r + 4));
            int z = t.z() + (int) Math.round(Math.sin(a) * (r + 4));
            entries.add(new Entry(x, z, true, x, z));
        }
        return new CityAnalysis(t.x(), t.z(), t.y(), t.y(), r, 0, false, entries, List.of(new Goal(t.x(), t.z(), "beacon")), List.of(), null);
    }

    /** Direct constructor for callers that already hold a wall picture. */
    public static CityAnalysis manual(int cx, int cz, int flatY, int wallTop, int radius, int wallDepth,
                                      List<Entry> entries, List<Goal> goals, List<int[]> towers) {
        return new CityAnalysis(cx, cz, flatY, wallTop, radius, wallDepth, true, entries, goals, towers, null);
    }

    /** Cost of an entry: breaches are dearer than gates, plus the distance from the wall point to every
     *  goal. */
    public double cost(Entry e) {
        // Gate distance is measured from the wall point, not the approach. A breach with goals 30
        // and 40 away costs 60 + 30 + 40 = 130.
        double c = e.gate() ? 0 : BREACH_COST;
        for (Goal g : goals) c += Math.hypot(g.x() - e.wallX(), g.z() - e.wallZ());
        return c;
    }

    /** The cheapest way in. */
    public Entry best() {
        // Throws on an empty entry list; city() and beacon() never produce one, manual() can.
        Entry best = entries.get(0);
        for (Entry e : entries) if (cost(e) < cost(best)) best = e;
        return best;
    }

    /** The cheapest way in <em>from where we stand</em>: the same cost plus a weighted walk to the
     *  entry. */
    public Entry best(double fromX, double fromZ) {
        Entry best = null; double bc = Double.MAX_VALUE;
        for (Entry e : entries) {
            // Example: cost 100 with the entry 40 blocks away scores 100 + 40 × 0.5 = 120.
            double v = cost(e) + Math.hypot(e.x() - fromX, e.z() - fromZ) * WALK_OUTSIDE;
            if (v < bc) { bc = v; best = e; }
        }
        // The fallback applies only when no entry scored below Double.MAX_VALUE.
        return best == null ? best() : best;
    }

    /** Weight of the walk outside the wall to an entry, relative to its cost. */
    static final double WALK_OUTSIDE = 0.5;

    /** Whether this entry can be walked through: open if any of the three central rays finds no
     *  blocker. */
    public boolean passable(Level level, Entry e) {
        // Only the centre ray and its two neighbours are tried, not the wider ±2 rays used for
        // breaching.
        for (int side = -1; side <= 1; side++) if (blockerOn(level, e, side) == null) return true;
        return false;
    }

    /** The blocking wall block to strike at this entry, nearest to the entry point, or null when the
     *  way is clear. */
    @Nullable
    public Vec3 breachPoint(Level level, Entry e) {
        BlockPos best = null; double bestD = Double.MAX_VALUE;
        // With the strict comparison below, ties keep the earlier, more central ray.
        for (int side : BREACH_SIDES) {
            BlockPos b = blockerOn(level, e, side);
            if (b != null) {
                // Each sideways step adds 0.3, so the ±2 rays pay 0.6.
                double d = Math.hypot(b.m_123341_() + 0.5 - e.x() - 0.5, b.m_123343_() + 0.5 - e.z() - 0.5)
                    + Math.abs(side) * 0.3; // off-centre rays are slightly penalised
                if (d < bestD) { bestD = d; best = b; }
            }
        }
        return best == null ? null : Vec3.m_82512_(best);
    }

    /** Side offsets of the rays searched for a breach, centre first. */
    private static final int[] BREACH_SIDES = {0, -1, 1, -2, 2};

    /** First blocker along one side ray: a wall column whose foot or head block is solid, or whose chunk
     *  is not loaded. */
    @Nullable
    private BlockPos blockerOn(Level level, Entry e, int side) {
        var m = new net.minecraft.core.BlockPos.MutableBlockPos();
        // Held in an array so the lambda can set it.
        BlockPos[] hit = {null};
        ray(e, side, RAY_PAST, (x, z, past) -> {
            if (!wallColumn(x, z, past)) return false;
            // Only the two blocks above the flat ground are tested: the foot and head space a
            // walker needs.
            for (int y = flatY + 1; y <= flatY + 2; y++) {
                m.m_122178_(x, y, z);
                // A column in an unloaded chunk counts as blocked.
                if (!LoadedChunks.block(level, m) || !level.m_8055_(m).m_60812_(level, m).m_83281_()) {
                    hit[0] = m.m_7949_();
                    return true;
                }
            }
            return false;
        });
        return hit[0];
    }

    /** The column {@code past} steps beyond the wall along the entry's centre ray. When the ray finds no
     *  such column, a point {@code past} blocks inward from the wall point is used instead. */
    public int[] inside(Entry e, int past) {
        int[][] at = {null};
        boolean[] seenWall = {false}; int[] after = {-1};
        // The search runs 17 + past blocks beyond the wall point; a wall deeper than that falls
        // back to the straight-line point below.
        ray(e, 0, 17 + past, (x, z, p) -> {
            if (wallColumn(x, z, p)) { seenWall[0] = true; return false; }
            if (!seenWall[0]) return false; // still outside the wall
            if (after[0] < 0) after[0] = 0;
            // Columns after the wall count from 0, so past 0 yields the first open column and past
            // 3 yields the fourth. Wall columns met again after the first open column do not
            // advance the count.
            if (after[0]++ < past) return false;
            at[0] = new int[] {x, z};
            return true;
        });
        if (at[0] != null) return at[0];
        double[] d = inward(e);
        return new int[] {e.wallX() + (int) Math.round(d[0] * past), e.wallZ() + (int) Math.round(d[1] * past)};
    }

    /** Unit direction from the entry to its wall point, or from the centre to the wall point when the
     *  two coincide. */
    public double[] inward(Entry e) {
        double dx = e.wallX() - e.x(), dz = e.wallZ() - e.z();
        double n = Math.hypot(dx, dz);
        if (n < 1e-6) { dx = e.wallX() - cx; dz = e.wallZ() - cz; n = Math.max(1e-6, Math.hypot(dx, dz)); }
        return new double[] {dx / n, dz / n};
    }

    /** The plaza when there is a plan, else the centre. */
    public int[] core() { return plan != null ? new int[] { plan.plazaX, plan.plazaZ } : new int[] { cx, cz }; }

    /** Whether a column belongs to the wall: by the plan's zones when there is one, else by depth past the
     *  wall point. */
    private boolean wallColumn(int x, int z, double past) {
        if (plan != null) {
            CityPlan.Zone zone = plan.zoneAt(x, z);
            // Gate and climb zones count as wall too, so a gate passage is searched for blockers
            // like any wall span.
            return zone == CityPlan.Zone.WALL || zone == CityPlan.Zone.GATE || zone == CityPlan.Zone.TOWER || zone == CityPlan.Zone.CLIMB;
        }
        // Without a plan the wall spans [0, wallDepth) past the wall point. Beacons have depth 0,
        // so they never see a wall column.
        return past >= 0 && past < wallDepth;
    }

    /** Steps in half blocks from the entry toward and past its wall point, shifted sideways by
     *  {@code side}, reporting each new column with its distance past the wall point. Stops when the
     *  visitor returns true. */
    private void ray(Entry e, int side, double beyond, RayStep step) {
        double dx = e.wallX() - e.x(), dz = e.wallZ() - e.z();
        double len = Math.hypot(dx, dz);
        // When the entry sits on its wall point, the ray runs outward from the centre's direction
        // and len is 0, so past counts from the entry itself.
        if (len < 1e-6) { dx = e.wallX() - cx; dz = e.wallZ() - cz; len = 0; }
        double n = Math.max(1e-6, Math.hypot(dx, dz));
        // Each unit of side shifts the ray one block sideways, perpendicular to its heading.
        dx /= n; dz /= n; double px = -dz * side, pz = dx * side;
        int lastX = Integer.MIN_VALUE, lastZ = Integer.MIN_VALUE;
        // Half-block steps can land in the same column twice, so repeats are skipped below. The
        // value passed as past is t - len: negative before the wall point, zero on it, positive
        // beyond it.
        for (double t = 0; t <= len + beyond; t += 0.5) {
            // The 0.5 starts the ray from the middle of the entry's block, not its corner.
            int x = (int) Math.floor(e.x() + 0.5 + dx * t + px), z = (int) Math.floor(e.z() + 0.5 + dz * t + pz);
            if (x == lastX && z == lastZ) continue;
            lastX = x; lastZ = z;
            if (step.visit(x, z, t - len)) return;
        }
    }

    private interface RayStep { boolean visit(int x, int z, double past); }

    /** Whether (x, z) lies within range of any placed tower. */
    public boolean underFire(double x, double z) {
        // A point exactly at TOWER_RANGE counts as under fire.
        for (int[] t : towers) if (Math.hypot(t[0] - x, t[1] - z) <= TOWER_RANGE) return true;
        return false;
    }

    /** Whether (x, z) lies in the city's territory: the plan's when there is one, else within the
     *  radius. */
    public boolean inTerritory(int x, int z) {
        if (plan != null) return plan.inTerritory(x, z);
        return Math.hypot(x - cx, z - cz) <= radius;
    }
}
