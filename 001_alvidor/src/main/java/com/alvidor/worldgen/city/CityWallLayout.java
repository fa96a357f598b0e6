/*
 * Turns a city's zone plan into wall piece placements, using only CityPlan.zoneAt queries, the
 * gate list, the city centre and flatY. compute first fixes four corners; these also serve as the
 * span of each side. For each side it then finds the wall's outer face and fills the span, either
 * around a gate or whole. WallCatalog supplies piece widths and depths. Any probe that finds no
 * wall aborts the layout with an empty list and a log line.
 */
package com.alvidor.worldgen.city;

import com.alvidor.AlviDor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;

/**
 * Раскладка городской стены по плану города:
 *  - 4 угла = от центра города по диагоналям NE/SE/SW/NW до первой WALL-клетки +3, там ставятся бастионы;
 *  - для каждой стороны N/E/S/W пробные точки (50%, 30%, 70%, 15%, 85% отрезка между углами) дают
 *    внешнюю грань стены;
 *  - между бастионами кладутся wall_straight, а при наличии ворот на стороне — wall_gate.
 * Все детали ставятся на высоту flatY города.
 */
public final class CityWallLayout {

    public record Placement(String pieceId, int x, int y, int z, Rotation rotation) {}

    private CityWallLayout() {}

    /**
     * Keyed by name and centre, so repeated compute calls for the same failing city log only once.
     * The concurrent set allows parallel callers.
     */
    private static final Set<String> FAIL_LOGGED = ConcurrentHashMap.newKeySet();
    private static void fail(CitySites.City city, String reason) {
        String k = city.name() + "@" + city.cx() + "," + city.cz();
        if (FAIL_LOGGED.add(k)) AlviDor.LOGGER.info("[WallLayout] {}: {}", k, reason);
    }

    /** Возвращает детали стены города; пустой список, если стену по плану найти не удалось. */
    public static List<Placement> compute(CityPlan plan, CitySites.City city) {
        List<Placement> out = new ArrayList<>();
        int flatY = city.flatY();
        int ccx = city.cx(), ccz = city.cz();

        // ── 4 УГЛА: от центра города по диагоналям, первая WALL-клетка +3 вглубь стены ────────
        final int MAX_WALL_PROBE = 300;
        int[][] corner = new int[4][];
        int[][] cornerDirs = {{1,-1},{1,1},{-1,1},{-1,-1}};
        String[] cornerNames = {"NE","SE","SW","NW"};
        for (int i = 0; i < 4; i++) {
            // 0.7071 ≈ 1/√2, so t is the straight-line distance along the diagonal. North is
            // negative z, so NE steps +x, −z. At t = 20 the offset is round(14.14) = 14 on each
            // axis.
            double dx = cornerDirs[i][0] * 0.7071, dz = cornerDirs[i][1] * 0.7071;
            int firstWall = -1;
            for (int t = 6; t <= MAX_WALL_PROBE; t++) {
                CityPlan.Zone zn = plan.zoneAt(ccx + (int) Math.round(t * dx),
                        ccz + (int) Math.round(t * dz));
                if (zn == CityPlan.Zone.WALL) { firstWall = t; break; }
            }
            if (firstWall < 0) { fail(city, "угол " + cornerNames[i] + " не нашёл Zone.WALL за " + MAX_WALL_PROBE + " блоков"); return List.of(); }
            // Steps 3 blocks past the first wall cell into the wall. For example, firstWall 40
            // gives t = 43, an offset of round(30.4) = 30 per axis.
            int tCorner = firstWall + 3;
            corner[i] = new int[]{ccx + (int) Math.round(tCorner * dx), ccz + (int) Math.round(tCorner * dz)};
        }
        // Northern bastions (NE, NW) face north and southern ones (SE, SW) face south. Each origin
        // sits 4 blocks toward −x and −z from its corner point.
        Rotation[] cornerFront = {frontRotation(Direction.NORTH), frontRotation(Direction.SOUTH),
                frontRotation(Direction.SOUTH), frontRotation(Direction.NORTH)};
        for (int i = 0; i < 4; i++)
            out.add(new Placement("wall_bastion", corner[i][0] - 4, flatY, corner[i][1] - 4, cornerFront[i]));

        // ── СТОРОНЫ: пара углов на каждую сторону (side, cornerA, cornerB) ─────────────────
        Direction[] sides = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        String[] sideNames = {"N", "E", "S", "W"};
        // N spans NE–NW, E spans NE–SE, S spans SE–SW and W spans SW–NW; indices match the corner
        // array order.
        int[][][] sidePairs = {{corner[0], corner[3]}, {corner[0], corner[1]}, {corner[1], corner[2]}, {corner[2], corner[3]}};

        for (int si = 0; si < sides.length; si++) {
            Direction side = sides[si];
            int outX = side.m_122429_(), outZ = side.m_122431_();
            int[] a = sidePairs[si][0], b = sidePairs[si][1];
            // For N and S the step is along z, so the wall runs along x, and rmin/rmax are the
            // x-range between the two corners.
            boolean alongX = (outX == 0);
            int rmin = alongX ? Math.min(a[0], b[0]) : Math.min(a[1], b[1]);
            int rmax = alongX ? Math.max(a[0], b[0]) : Math.max(a[1], b[1]);

            // The midpoint is tried first, then samples further out, so a side whose midpoint ray
            // crosses no wall can still be found.
            double[] trials = {0.5, 0.3, 0.7, 0.15, 0.85};
            int innerCount = -1;
            int refX = 0, refZ = 0;
            outer:
            for (double frac : trials) {
                int center = rmin + (int) Math.round((rmax - rmin) * frac);
                int refX0 = alongX ? center : ccx, refZ0 = alongX ? ccz : center;
                int found = -1;
                // found keeps updating while the ray stays in wall and stops at the first non-wall
                // cell after it. Wall at distances 50–53 gives 53, the outer face.
                for (int dist = 6; dist <= MAX_WALL_PROBE; dist++) {
                    int x = refX0 + outX * dist, z = refZ0 + outZ * dist;
                    if (plan.zoneAt(x, z) == CityPlan.Zone.WALL) {
                        found = dist;  // последняя WALL-клетка первого сплошного участка = внешняя грань
                    } else if (found >= 0) {
                        break;
                    }
                }
                if (found >= 0) { innerCount = found; refX = refX0; refZ = refZ0; break outer; }
            }
            if (innerCount < 0) {
                fail(city, "сторона " + sideNames[si] + " не нашла Zone.WALL ни в одной из пробных точек");
                return List.of();
            }

            int plX = refX + outX * innerCount, plZ = refZ + outZ * innerCount;
            int plCoord = alongX ? plZ : plX;
            boolean outwardNeg = (side == Direction.NORTH || side == Direction.WEST); // наружу = к меньшей координате
            Rotation layRot = frontRotation(side);

            CityPlan.Gate gate = null;
            // Only the first gate facing this side is used.
            for (CityPlan.Gate g : plan.gates) if (g.dir() == side) { gate = g; break; }

            int runA = rmin + 5, runB = rmax - 5; // отступ от угловых бастионов
            if (gate != null) {
                int gc = alongX ? gate.x() : gate.z();
                // The gate is centred on gc, and straights fill up to it and resume right after
                // it. With width 9, half is 4; at gc = 200 the gate covers 196–204 and the second
                // run starts at 205.
                int half = WallCatalog.dimOf("wall_gate").w() / 2;
                fillStraights(out, alongX, runA, gc - half, plCoord, outwardNeg, flatY, layRot);
                int gPlCoord = outwardNeg ? plCoord : plCoord - WallCatalog.dimOf("wall_gate").l() + 1;
                int gRun = gc - half;
                out.add(new Placement("wall_gate", alongX ? gRun : gPlCoord, flatY, alongX ? gPlCoord : gRun, layRot));
                fillStraights(out, alongX, gRun + WallCatalog.dimOf("wall_gate").w(), runB, plCoord, outwardNeg, flatY, layRot);
            } else {
                fillStraights(out, alongX, runA, runB, plCoord, outwardNeg, flatY, layRot);
            }
        }
        return out;
    }

    /** Заполняет отрезок [runA, runB) деталями wall_straight, распределяя их равномерно. */
    private static void fillStraights(List<Placement> out, boolean alongX, int runA, int runB,
                                      int plCoord, boolean outwardNeg, int flatY, Rotation layRot) {
        int len = runB - runA;
        if (len <= 0) return;
        int depth = WallCatalog.dimOf("wall_straight").l();
        // On N and W the outer face is the low coordinate, so pieces start at plCoord. On S and E
        // they are pulled inward so their far edge lands on the face: depth 5 and plCoord 100 give
        // 96–100.
        int pl = outwardNeg ? plCoord : plCoord - depth + 1;
        int sw = WallCatalog.dimOf("wall_straight").w();
        int count = Math.max(1, (int) Math.ceil(len / (double) sw));
        // Starts are spread so the first is at runA and the last ends at runB, overlapping as
        // needed. For len 30 and sw 8: count 4, step 22/3, offsets 0, 7, 15, 22. When sw ≥ len,
        // one piece sits at runA.
        double step = (count > 1) ? (sw < len ? (double) (len - sw) / (count - 1) : 0) : 0;
        for (int i = 0; i < count; i++) {
            int run = runA + (int) Math.round(step * i);
            out.add(new Placement("wall_straight", alongX ? run : pl, flatY, alongX ? pl : run, layRot));
        }
    }

    /** Rotation, переводящий сторону NORTH детали в направление outward. */
    private static Rotation frontRotation(Direction outward) {
        // Each horizontal outward is matched by exactly one rotation of NORTH; any other input
        // falls back to NONE.
        for (Rotation r : Rotation.values()) if (r.m_55954_(Direction.NORTH) == outward) return r;
        return Rotation.NONE;
    }
}
