/*
 * Builds, caches and answers queries on a per-city zoning raster: a square grid centered on the
 * city in which every cell holds one Zone value. The private constructor, reached through of(),
 * grows a layout with CityGrowth and rasterizes it. It then derives inward and outward chamfer
 * distance fields and carves, in this order, gates, scorpion towers, wall towers, watchtowers and
 * climbing ramps into one zone array. Lots, outskirt lots and, for towns, a relief map come after
 * that. Plans are cached per world seed and revision, and after construction only lazily filled
 * results change: the thieves' alley, the patrol beat and the wall-run spans. platformGroundY
 * blends natural ground heights into each city's flat platform using these fields.
 */
package com.alvidor.worldgen.city;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.city.growth.CityGrowth;
import com.alvidor.worldgen.city.growth.CityProgram;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public final class CityPlan {

  /**
   * Number of outermost inside rings, by the dIn chamfer distance values 1 through 7, that a
   * walled city turns into WALL cells. It also sets the minimum gate depth and the tower midpoint
   * offset of WALL_THICK / 2 = 3.
   */
  public static final int WALL_THICK = 7;
  public static final int WALL_H_MAX = 11;
  public static final int PARAPET_H_MAX = 4;
  /**
   * Evaluates to 11 + 4 + 2 = 17.
   */
  public static final int GATE_TOWER_H_MAX = WALL_H_MAX + PARAPET_H_MAX + 2;
  public static final int TREE_BAND = 24;
  public static final int LOT_ROOF_MARGIN = 16;
  public static final int PLATFORM_MARGIN = 8;
  public static final int MAIN_W = 5;
  public static final int AVENUE_W = 3;
  public static final int AVENUE_STEP = 38;
  public static final int SIDE_W = 3;
  /**
   * CELL is 5 + 3 = 8, so blockMargin gives 4 for towns and 3 otherwise.
   */
  public static final int CELL = MAIN_W + SIDE_W;
  public static final int GATE_HALF_W = 4;
  public static final int GATE_TOWER_W = 7;
  public static final int GATE_TOWER_OUT = 4;
  public static final int APPROACH_LEN = 12;
  public static final int APPROACH_MAX = 96;
  public static final int RAMP_LANDING = 4;
  public static final int TERRITORY_EXTRA = 20;
  /**
   * carveGate never aims an approach target below SEA + 1 = 64.
   */
  private static final int SEA = 63;
  private static final double PLAZA_DRIFT = 0.05;
  private static final double SIZE_MULT = 1.20;
  private static final double TOWN_MULT = 1.0;

  private static final int MIN_LOT_DEPTH = 14;
  private static final double JITTER_MIN = 0.92;
  private static final double JITTER_MAX = 1.08;
  /**
   * Upper clamp for the jittered half extent in footprintHalfExtent, applied before RASTER_EXT is
   * added.
   */
  private static final int HALF_CAP = 190;

  /**
   * Uses the wall look's height, falling back to 8 when that height is zero or negative. parapetH
   * does the same with a fallback of 2.
   */
  public static int wallH(CitySites.City c) {
    final int h = CityLook.wall(c).height;
    return h > 0 ? h : 8;
  }

  public static int parapetH(CitySites.City c) {
    final int p = CityLook.wall(c).parapet;
    return p > 0 ? p : 2;
  }

  private static int blockMargin(final boolean town) {
    return town ? CELL / 2 : CELL / 2 - 1;
  }

  /**
   * Finds the longest padded side among the buildings a layout of this kind must hold. Rank 128 is
   * passed only to decide which tiered extras required() adds. The HOLY_NATION variety ids are
   * counted only for towns, and the result never drops below 20.
   */
  private static int largestGuaranteed(final boolean town) {
    int max = 0;
    for (final Req r : required(town, 128)) max = Math.max(max, padLong(r.id()));
    for (final String id : wantedVarietyStatic(com.alvidor.factions.FactionId.HOLY_NATION)) {
      if (town) max = Math.max(max, padLong(id));
    }
    return Math.max(max, 20);
  }

  /**
   * Adds 3 plus a roof margin of 4 for towns, or LOT_ROOF_MARGIN (16) otherwise. For a largest pad
   * of 24 in a town this is 24 + 3 + 4 = 31.
   */
  private static int quadrantTarget(final boolean town) {
    return largestGuaranteed(town) + 3 + (town ? 4 : LOT_ROOF_MARGIN);
  }

  /**
   * Divides by 0.95 and rounds up. Continuing the town example, (31 + 4 + 2) / 0.95 = 38.9, so 39.
   */
  public static int catalogHalfMin(final boolean town) {
    return (int) Math.ceil((quadrantTarget(town) + blockMargin(town) + 2) / 0.95);
  }

  /**
   * The minimum half extent grows only once rank * 0.7 passes a reference of 36 for towns or 31
   * otherwise, at a slope of 0.60 or 0.30; the sum is then scaled by SIZE_MULT. Example: a
   * non-town with halfMin 40 and rank 100 gets (70 - 31) * 0.3 = 11.7, truncated to 11, then (40 +
   * 11) * 1.2 = 61.2, rounded to 61.
   */
  private static int planHalfBase(final double rank, final boolean town) {
    final int halfMin = catalogHalfMin(town);
    final int refHalf = town ? 36 : 31;
    final double grow = town ? 0.60 : 0.30;
    return (int) Math.round((halfMin + (int) (Math.max(0, rank * 0.7 - refHalf) * grow)) * SIZE_MULT
      * (town ? TOWN_MULT : 1.0));
  }

  public static int settlementRadius(final int rank, final boolean town) {
    return footprintHalfExtent(rank, town);
  }

  /**
   * Applies the largest jitter factor, clamps between catalogHalfMin and HALF_CAP, then adds
   * RASTER_EXT. In the example above, 61 * 1.08 = 65.88 truncates to 65, stays within [40, 190],
   * and becomes 65 + 56 = 121.
   */
  public static int footprintHalfExtent(final double rank, final boolean town) {
    return clampInt((int) (planHalfBase(rank, town) * JITTER_MAX), catalogHalfMin(town), HALF_CAP) + RASTER_EXT;
  }

  /**
   * Evaluates to max(20, 52) + 4 = 56. This margin is added on every side of the grown layout in
   * the raster and in footprintHalfExtent, and wallHalfExtent subtracts it again.
   */
  private static final int RASTER_EXT =
    Math.max(TERRITORY_EXTRA, 52) + 4;

  /**
   * Cells store a Zone as its ordinal byte, so the order of these constants is the encoding shared
   * by the zone array, zoneAt, zoneRaw and setZone.
   */
  public enum Zone {
    OUT, YARD, STREET, PLAZA, WALL, GATE, TOWER, CLIMB, RESERVED
  }
  /**
   * Cached copy of values(), so that zone lookups index one array instead of allocating a new one
   * per call.
   */
  private static final Zone[] ZONES = Zone.values();

  public static final int MOAT_START = 12;
  public static final int MOAT_W = 14;
  public static final int MOAT_D = 3;
  public static final int BERM_W = 3;
  public static final int BERM_H = 2;
  public static final int BRIDGE_HALF = 4;
  private static final boolean MOAT = false;

  public final CitySites.City city;
  public final int wallH;
  /**
   * Lazily filled by thievesAlley as {x, z, flag}. Flag 1 marks a real lot and 0 the plaza
   * fallback.
   */
  private int[] alley;
  public static final int ALLEY_R = 18;

  /**
   * Takes the first FENCE lot in list order, even one outside the walls. Otherwise it takes the
   * inside lot whose center is farthest from the plaza by squared distance, with ties keeping the
   * earlier lot. With no candidate it returns the plaza with flag 0, which inAlley treats as no
   * alley. The result is cached after the first call.
   */
  public int[] thievesAlley() {
    if (alley != null) return alley;
    Lot best = null;
    long far = -1;
    for (final Lot l : lots) {
      if (l.shopType() == ShopType.FENCE) {
        best = l;
        break;
      }
      if (isOutsideWalls(l.cx(), l.cz())) continue;
      final long d =
        (long) (l.cx() - plazaX) * (l.cx() - plazaX) + (long) (l.cz() - plazaZ) * (l.cz() - plazaZ);
      if (d > far) {
        far = d;
        best = l;
      }
    }
    alley = best == null ? new int[]{plazaX, plazaZ, 0} : new int[]{best.cx(), best.cz(), 1};
    return alley;
  }

  /**
   * Inclusive circle of radius ALLEY_R = 18 around the chosen lot center, tested in squared long
   * arithmetic, so a point exactly 18 cells due east still counts.
   */
  public boolean inAlley(final int x, final int z) {
    final int[] spot = thievesAlley();
    if (spot[2] == 0) return false;
    final long dx = x - spot[0];
    final long dz = z - spot[1];
    return dx * dx + dz * dz <= (long) ALLEY_R * ALLEY_R;
  }

  /**
   * Points off the raster also report OUT through zoneAt.
   */
  public boolean isOutsideWalls(final int x, final int z) {
    return zoneAt(x, z) == Zone.OUT;
  }

  /**
   * Each tower claims a 9 by 9 square, because BASTION_HALF = 4 allows offsets from -4 to 4 on
   * both axes.
   */
  public boolean inBastion(final int x, final int z) {
    for (final int[] tw : scorpionTowers) {
      if (Math.abs(x - tw[0]) <= BASTION_HALF && Math.abs(z - tw[1]) <= BASTION_HALF) return true;
    }
    for (final int[] tw : wallTowers) {
      if (Math.abs(x - tw[0]) <= BASTION_HALF && Math.abs(z - tw[1]) <= BASTION_HALF) return true;
    }
    return false;
  }

  /**
   * Uses a strict less-than, unlike inAlley's inclusive test, so a point exactly r away is not
   * near.
   */
  private static boolean near(final int[] p, final int x, final int z, final int r) {
    final long dx = p[0] - x;
    final long dz = p[1] - z;
    return dx * dx + dz * dz < (long) r * r;
  }

  /**
   * Tries NORTH, SOUTH, WEST and EAST in that order, stepping up to WALL_THICK + 1 = 8 cells using
   * the direction's m_122429_ and m_122431_ offsets. It returns the first direction whose walk
   * reaches YARD while crossing only WALL cells. A street, plaza, gate or outside cell ends that
   * direction's walk, and cells with no such path yield null.
   */
  @Nullable
  public net.minecraft.core.Direction innerDirectionAny(final int x, final int z) {
    for (final net.minecraft.core.Direction d : new net.minecraft.core.Direction[]{
      net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.SOUTH,
      net.minecraft.core.Direction.WEST, net.minecraft.core.Direction.EAST}) {
      for (int k = 1; k <= WALL_THICK + 1; k++) {
        final Zone z2 = zoneAt(x + d.m_122429_() * k, z + d.m_122431_() * k);
        if (z2 == Zone.YARD) return d;
        if (z2 != Zone.WALL) break;
      }
    }
    return null;
  }

  /**
   * Returns {along, across}. When the inward direction lies on the Z axis the run goes along x,
   * giving {x, z}; otherwise the result is {z, x}. Null means no inward yard was found.
   */
  @Nullable
  public int[] wallRunAxis(final int x, final int z) {
    final net.minecraft.core.Direction in = innerDirectionAny(x, z);
    if (in == null) return null;
    final boolean ew = in.m_122434_() == net.minecraft.core.Direction.Axis.Z;
    return ew ? new int[]{x, z} : new int[]{z, x};
  }

  /**
   * Finds the contiguous stretch of wall that shares this cell's inward direction and across
   * coordinate. It returns that stretch as an inclusive {start, end} along the run, or null.
   */
  @Nullable
  public int[] wallRunSpan(final int x, final int z) {
    final net.minecraft.core.Direction in = innerDirectionAny(x, z);
    if (in == null) return null;
    final int[] axis = wallRunAxis(x, z);
    if (axis == null) return null;
    final boolean ew = in.m_122434_() == net.minecraft.core.Direction.Axis.Z;
    final int perp = axis[1];
    final int t = axis[0];
    // The key packs the direction ordinal above bit 40 and the across coordinate in the low 32
    // bits. North- and south-facing runs on the same row are therefore cached separately.
    final long key = ((long) in.ordinal() << 40) ^ (perp & 0xFFFFFFFFL);
    final int[][] runs = runCache.computeIfAbsent(
      key, k -> computeRuns(in, perp, ew));
    for (final int[] r : runs) if (t >= r[0] && t <= r[1]) return r;
    return null;
  }

  /**
   * Filled through ConcurrentHashMap.computeIfAbsent, so each key's runs are computed once and
   * reused by later calls from any thread.
   */
  private final java.util.Map<Long, int[][]> runCache = new java.util.concurrent.ConcurrentHashMap<>();

  /**
   * Scans the whole raster row (ew) or column at the across coordinate, marking cells that are
   * WALL and whose inward direction equals in. The loop runs one step past the end (i == len) with
   * ok false, so a run touching the raster edge is still closed and added. Example: matches at
   * 10..14 and at 20 give {{10, 14}, {20, 20}}.
   */
  private int[][] computeRuns(
    final net.minecraft.core.Direction in, final int perp, final boolean ew) {
    final int lo = ew ? minX : minZ;
    final int len = ew ? w : h;
    final java.util.List<int[]> out = new java.util.ArrayList<>();
    int start = Integer.MIN_VALUE;
    for (int i = 0; i <= len; i++) {
      boolean ok = false;
      final int t = lo + i;
      if (i < len) {
        final int cx = ew ? t : perp;
        final int cz = ew ? perp : t;
        ok = zoneAt(cx, cz) == Zone.WALL && innerDirectionAny(cx, cz) == in;
      }
      if (ok) {
        if (start == Integer.MIN_VALUE) start = t;
      } else if (start != Integer.MIN_VALUE) {
        out.add(new int[]{start, t - 1});
        start = Integer.MIN_VALUE;
      }
    }
    return out.toArray(new int[0][]);
  }

  public enum WallModule {GALLERY, DEPOT, BUNKER, WORKSHOP}

  /**
   * A bay with a gate or tower within 16 cells along its run becomes BUNKER. Other cells fall into
   * bays of MARCH_SPACING = 16 by floorDiv, and a phase in 0..5, hashed from the across coordinate
   * and the city center, shifts the slot. Slot 1 is DEPOT, slot 5 is WORKSHOP and the rest are
   * GALLERY. Example: t = 40 is bay 2, and with phase 5 the slot is 7 mod 6 = 1, a DEPOT. Cells
   * with no run return GALLERY.
   */
  public WallModule wallModuleAt(final int x, final int z) {
    final int[] axis = wallRunAxis(x, z);
    if (axis == null) return WallModule.GALLERY;
    final int t = axis[0];
    final int perp = axis[1];
    final net.minecraft.core.Direction in = innerDirectionAny(x, z);

    final net.minecraft.core.Direction runAxis = in.m_122434_() == net.minecraft.core.Direction.Axis.Z
      ? net.minecraft.core.Direction.EAST : net.minecraft.core.Direction.SOUTH;
    if (bayTouchesGateOrTower(x, z, runAxis, t)) return WallModule.BUNKER;

    final int bay = Math.floorDiv(t, MARCH_SPACING);
    final long phaseHash = mix(perp * -4417276706812531889L ^ city.cx() * -7046029254386353131L ^ city.cz());
    final int phase = (int) Math.floorMod(phaseHash, 6L);

    final int slot = Math.floorMod(bay + phase, 6);
    final WallModule module;
    switch (slot) {
      case 1 -> module = WallModule.DEPOT;
      case 5 -> module = WallModule.WORKSHOP;
      default -> module = WallModule.GALLERY;
    }
    return module;
  }

  /**
   * Samples nine points from t - 16 to t + 16 in steps of 4 along the run's line, keeping the
   * across coordinate taken from (x, z).
   */
  private boolean bayTouchesGateOrTower(
    final int x, final int z, final net.minecraft.core.Direction axis, final int t) {
    final boolean ew = axis == net.minecraft.core.Direction.EAST;
    for (int k = -16; k <= 16; k += 4) {
      final int tx = ew ? t + k : x;
      final int tz = ew ? z : t + k;
      final Zone zn = zoneAt(tx, tz);
      if (zn == Zone.GATE || zn == Zone.TOWER) return true;
    }
    return false;
  }

  private java.util.List<int[]> patrolBeat;

  /**
   * For each lot, takes half the lot's size along its front axis (depth when the front lies on Z,
   * width otherwise). The standing point is half + 2 cells out from the center along the front,
   * kept only if it is street, plaza or yard. Each entry is {standX, standZ, edgeX, edgeZ}, where
   * the second pair is half cells out. Entries are sorted by atan2 angle around the plaza from -π
   * to π, so walking the list circles the city. The method is synchronized and caches an
   * unmodifiable list.
   */
  public synchronized java.util.List<int[]> patrolBeat() {
    if (patrolBeat != null) return patrolBeat;
    final java.util.List<int[]> out = new java.util.ArrayList<>();
    for (final Lot l : lots) {
      final int half = (l.front().m_122434_() == net.minecraft.core.Direction.Axis.Z ? l.d() : l.w()) / 2;
      final int sx = l.cx() + l.front().m_122429_() * (half + 2);
      final int sz = l.cz() + l.front().m_122431_() * (half + 2);
      final Zone z = zoneAt(sx, sz);
      if (z != Zone.STREET && z != Zone.PLAZA && z != Zone.YARD) continue;
      out.add(new int[]{sx, sz, l.cx() + l.front().m_122429_() * half, l.cz() + l.front().m_122431_() * half});
    }
    out.sort(java.util.Comparator.comparingDouble(
      p -> Math.atan2(p[1] - plazaZ, p[0] - plazaX)));
    patrolBeat = java.util.Collections.unmodifiableList(out);
    return patrolBeat;
  }

  /**
   * Inclusive {minX, minZ, maxX, maxZ} of the raster.
   */
  public int[] bounds() {
    return new int[]{minX, minZ, minX + w - 1, minZ + h - 1};
  }

  /**
   * Corner coordinates are inclusive world cells. shop is a ShopType ordinal, or negative for
   * none. building is null for plain houses (see the constructor) and otherwise a catalog id such
   * as "yard_field".
   */
  public record Lot(int x0, int z0, int x1, int z1,
                    net.minecraft.core.Direction front, long hash,
                    int shop, @javax.annotation.Nullable String building) {
    public int w() {
      return x1 - x0 + 1;
    }

    public int d() {
      return z1 - z0 + 1;
    }

    /**
     * The shift rounds toward negative infinity, so x0 = -5 and x1 = -2 give a center of -4, not
     * -3.
     */
    public int cx() {
      return (x0 + x1) >> 1;
    }

    public int cz() {
      return (z0 + z1) >> 1;
    }

    /**
     * Null when shop is negative.
     */
    public ShopType shopType() {
      return shop < 0 ? null : ShopType.values()[shop];
    }
  }

  public enum Moat {NONE, DITCH, BERM, BRIDGE}

  public int moatOffset(final int x, final int z) {
    return 0;
  }

  private double moatDist(final int x, final int z) {
    final int d = distOut(x, z);
    if (d >= 250) return 255;
    final int cMinX = minX + RASTER_EXT, cMaxX = minX + w - 1 - RASTER_EXT;
    final int cMinZ = minZ + RASTER_EXT, cMaxZ = minZ + h - 1 - RASTER_EXT;
    final double ex = Math.max(0, Math.max(cMinX - x, x - cMaxX));
    final double ez = Math.max(0, Math.max(cMinZ - z, z - cMaxZ));
    final double euclid = Math.sqrt(ex * ex + ez * ez);
    final double cheb = Math.max(ex, ez);
    final double rounded = d + (euclid - cheb);
    final double jit = KenshiBiomeComputer.fbmRaw(
      0x4D4F4154L, x / 19.0, z / 19.0, 2) * 3.5;
    return rounded + jit;
  }

  /**
   * A point is on a bridge when it lies strictly ahead of some gate along the gate's direction and
   * no more than BRIDGE_HALF = 4 cells to either side, making each strip 9 cells wide. The side
   * offset is a cross product, and there is no outward length limit.
   */
  public boolean onBridge(final int x, final int z) {
    for (final Gate g : gates) {
      final int dx = g.dir().m_122429_(), dz = g.dir().m_122431_();
      final int ox = x - g.x(), oz = z - g.z();
      if (ox * dx + oz * dz <= 0) continue;
      if (Math.abs(ox * dz - oz * dx) <= BRIDGE_HALF) return true;
    }
    return false;
  }

  /**
   * (x, z) is the gate cell at the wall's outer edge, dir points outward, and (approachX,
   * approachZ) is where the approach road ends.
   */
  public record Gate(int x, int z, net.minecraft.core.Direction dir, int approachX, int approachZ) {
  }

  public enum ShopType {BUILDING, BARMAN, WEAPONS, ARMOR, MIXED, FENCE}

  /** Hash of the plan's layout constants, gates, wall towers and lots. */
  public long fingerprint() {
    // Values are folded in order with mix, so list order changes the result. Each lot's hash
    // contributes only its low 32 bits.
    long h = 1125899906842597L;
    h = mix(h, CURRENT_REV);
    h = mix(h, city.radius());
    h = mix(h, city.town() ? 1 : 0);
    h = mix(h, WALL_THICK);
    h = mix(h, wallH);
    h = mix(h, parapetH);
    h = mix(h, GATE_HALF_W);
    h = mix(h, MAIN_W);
    h = mix(h, SIDE_W);
    h = mix(h, CELL);
    h = mix(h, TERRITORY_EXTRA);
    h = mix(h, PLATFORM_MARGIN);
    h = mix(h, plazaX);
    h = mix(h, plazaZ);
    h = mix(h, plazaHalf);
    h = mix(h, gates.size());
    for (Gate g : gates) {
      h = mix(h, g.x());
      h = mix(h, g.z());
    }
    h = mix(h, wallTowers.size());
    for (int[] t : wallTowers) {
      h = mix(h, t[0]);
      h = mix(h, t[1]);
    }
    h = mix(h, lots.size());
    for (Lot l : lots) {
      h = mix(h, l.x0());
      h = mix(h, l.z0());
      h = mix(h, l.x1());
      h = mix(h, l.z1());
      h = mix(h, l.shop());
      h = mix(h, (int) l.hash());
    }
    return h;
  }

  /**
   * One FNV-1a style step: XOR the value in, then multiply by the 64-bit FNV prime.
   */
  private static long mix(long h, int v) {
    return (h ^ v) * 1099511628211L;
  }

  public final int parapetH;
  public final List<Lot> lots;
  public final List<Gate> gates;
  /**
   * The plaza is always centered on the city center; plazaHalf comes from the growth layout.
   */
  public final int plazaX, plazaZ, plazaHalf;
  /**
   * Eight points, one per direction starting east and turning toward south. Each lies five steps
   * past where a walk from the plaza first leaves the inside.
   */
  public final int[][] perimeterWps;
  public final List<int[]> scorpionTowers;
  public final List<int[]> wallTowers;
  public final List<int[]> climbs;
  /**
   * Street cells whose world x and z are both multiples of 8.
   */
  public final List<int[]> streetSamples;

  public static final int MARCH_SPACING = 16;

  public static final int BASTION_HALF = 4;

  /**
   * Raster origin and size. The raster is square (h equals w) and odd-sized, so the city center is
   * its middle cell.
   */
  private final int minX, minZ, w, h;
  /**
   * Zone ordinals in row-major order at index (z - minZ) * w + (x - minX). This is the same array
   * the constructor carves gates, towers and climbs into.
   */
  private final byte[] zone;
  /**
   * Chamfer distance from each outside cell to the nearest inside cell, capped at 63. Inside cells
   * hold 0.
   */
  private final byte[] dOut;
  @javax.annotation.Nullable
  private final byte[] reliefMap;
  /**
   * Chamfer distance from each inside cell to the nearest outside cell, with 0 on outside cells. A
   * walled city's wall is the band holding values 1 to WALL_THICK.
   */
  private final byte[] dIn;

  /**
   * Openings of unwalled cities, taken directly from the layout. ways() prefers gates whenever
   * there are any.
   */
  public final List<Gate> exits;
  /**
   * Plans keyed by packed city center, valid only for the seed held in CACHE_SEED.
   */
  private static final ConcurrentHashMap<Long, CityPlan> CACHE = new ConcurrentHashMap<>();
  private static volatile long CACHE_SEED = Long.MIN_VALUE;
  public static final int CURRENT_REV = 2;
  private static volatile int worldRev = CURRENT_REV;
  public static final int TALUS_EXTRA = 44;
  private static final int RELIEF_AMP = 4;
  private static final int PLAZA_WALK = 3;
  private static final int WALL_FLAT = 6;
  private static final int RELIEF_FADE = 20;
  private static final int RELIEF_CELL = 40;
  private static final int INTERVALLUM = 10;

  public static int rev() {
    return worldRev;
  }

  /**
   * A new revision drops every cached plan so that later of() calls rebuild. Setting the current
   * revision returns at once without taking the lock.
   */
  public static void useRev(final int rev) {
    if (rev == worldRev) return;
    synchronized (CACHE) {
      worldRev = rev;
      CACHE.clear();
    }
  }

  /**
   * When the seed differs from the cached one, the cache is cleared under the lock, and the
   * recheck inside the lock means only one thread clears. Plans are built outside the lock, so two
   * threads may build the same city and the later put wins. A plan is stored only if the seed has
   * not changed meanwhile, but it is returned to its caller either way.
   */
  public static CityPlan of(final CitySites.City c, final long seed) {
    if (CACHE_SEED != seed) {
      synchronized (CACHE) {
        if (CACHE_SEED != seed) {
          CACHE.clear();
          CACHE_SEED = seed;
        }
      }
    }
    // cx goes into the high 32 bits and cz into the low 32; the mask stops a negative cz from
    // sign-extending over cx.
    final long key = ((long) c.cx() << 32) ^ (c.cz() & 0xFFFFFFFFL);
    CityPlan p = CACHE.get(key);
    if (p == null) {
      p = new CityPlan(c, seed);
      synchronized (CACHE) {
        if (CACHE_SEED == seed) CACHE.put(key, p);
      }
    }
    return p;
  }

  public int rasterMinX() {
    return minX;
  }

  public int rasterMinZ() {
    return minZ;
  }

  public int rasterW() {
    return w;
  }

  public int rasterH() {
    return h;
  }

  /**
   * Reads the live zone array, so carving done through zn after it is stored shows up here.
   */
  public Zone zoneAt(final int x, final int z) {
    final int ix = x - minX, iz = z - minZ;
    if (ix < 0 || iz < 0 || ix >= w || iz >= h) return Zone.OUT;
    return ZONES[zone[iz * w + ix]];
  }

  /**
   * Smoothstep falloff over the outside distance: 1 on inside cells, and 0 from PLATFORM_MARGIN =
   * 8 cells out and off the raster. At d = 4, t = 0.5 gives 0.5; at d = 2, t = 0.75 gives 0.84375.
   */
  public double platformWeight(final int x, final int z) {
    final int ix = x - minX, iz = z - minZ;
    if (ix < 0 || iz < 0 || ix >= w || iz >= h) return 0;
    final int d = dOut[iz * w + ix] & 0xFF;
    if (d == 0) return 1.0;
    if (d >= PLATFORM_MARGIN) return 0.0;
    final double t = 1.0 - d / (double) PLATFORM_MARGIN;
    return t * t * (3.0 - 2.0 * t);
  }

  /**
   * True for inside cells and for outside cells up to 7 from the inside.
   */
  public boolean touches(final int x, final int z) {
    return platformWeight(x, z) > 0;
  }

  public int relief(final int x, final int z) {
    if (reliefMap == null) return 0;
    final int ix = x - minX, iz = z - minZ;
    if (ix < 0 || iz < 0 || ix >= w || iz >= h) return 0;
    return reliefMap[iz * w + ix];
  }

  /**
   * Warps the raster position with sine and cosine terms of amplitude RELIEF_AMP * 4.5 = 18, plus
   * half that, shifted by the phase pd. It then reads the coarse grid bilinearly; the 0.5 offset
   * aligns grid values with coarse cell centers. Indices are clamped, so positions past an edge
   * repeat the edge value, and the blend is rounded and clamped to -4..4.
   */
  private int reliefLevelAt(
    final int ix, final int iz, final int pd, final int[] cv, final int cw, final int ch) {
    final double amp = RELIEF_AMP * 4.5;
    final int wx = ix + minX, wz = iz + minZ;
    final double fx = ix + amp * Math.sin((wz + pd) / 23.0) + amp * 0.5 * Math.sin((wx - pd) / 41.0);
    final double fz = iz + amp * Math.cos((wx + pd) / 27.0) + amp * 0.5 * Math.cos((wz - pd) / 37.0);
    final double gx = fx / RELIEF_CELL - 0.5, gz = fz / RELIEF_CELL - 0.5;
    int x0 = (int) Math.floor(gx), z0 = (int) Math.floor(gz);
    final double tx = gx - x0, tz = gz - z0;
    final int x1 = clampInt(x0 + 1, 0, cw - 1), z1 = clampInt(z0 + 1, 0, ch - 1);
    x0 = clampInt(x0, 0, cw - 1);
    z0 = clampInt(z0, 0, ch - 1);
    final double v = cv[z0 * cw + x0] * (1 - tx) * (1 - tz) + cv[z0 * cw + x1] * tx * (1 - tz)
      + cv[z1 * cw + x0] * (1 - tx) * tz + cv[z1 * cw + x1] * tx * tz;
    return clampInt((int) Math.round(v), -RELIEF_AMP, RELIEF_AMP);
  }

  /**
   * Unwarped coarse cell containing the raster position, used only to find which coarse values lie
   * under soft ground.
   */
  private int reliefCellAt(final int ix, final int iz, final int cw, final int ch) {
    return clampInt(iz / RELIEF_CELL, 0, ch - 1) * cw + clampInt(ix / RELIEF_CELL, 0, cw - 1);
  }

  // Per-column height offsets for open ground; flat near walls and buildings, one step per neighbour at most.
  private byte[] buildRelief(
    final byte[] zn, final int px, final int pz, final int pd, final int half) {
    // Soft cells (yard, street and plaza) are the only ones that get relief. Wall, gate, tower,
    // climb and outside cells stay at 0 unless they belong to a lot.
    final int n = w * h;
    final boolean[] soft = new boolean[n];
    for (int i = 0; i < n; i++) {
      final Zone z = ZONES[zn[i]];
      soft[i] = z == Zone.YARD || z == Zone.STREET || z == Zone.PLAZA;
    }
    final int cell = RELIEF_CELL;
    // The coarse grid uses RELIEF_CELL = 40 cells. For w = 241 it is 241 / 40 + 2 = 8 cells a
    // side.
    final int cw = w / cell + 2, ch = h / cell + 2;
    final int[] cv = new int[cw * ch];
    // The wave period grows with city size and is at least 96 cells.
    final double period = Math.max(96.0, half * 2.0);

    // Each coarse value sums three waves sampled at that coarse cell's center, then is doubled,
    // rounded and clamped into -4..4.
    for (int cz = 0; cz < ch; cz++) for (int cx = 0; cx < cw; cx++) {
      final int x = minX + cx * cell + cell / 2, z = minZ + cz * cell + cell / 2;
      final double v = Math.sin((x + px) / period)
        + Math.cos((z + pz) / (period * 1.13))
        + 0.5 * Math.sin((x + z + pd) / (period * 0.71));
      cv[cz * cw + cx] = clampInt(
        (int) Math.round(v * 2.0), -RELIEF_AMP, RELIEF_AMP);
    }

    final boolean[] cellUsed = new boolean[cv.length];
    for (int iz = 0; iz < h; iz++)
      for (int ix = 0; ix < w; ix++)
        if (soft[iz * w + ix]) cellUsed[reliefCellAt(ix, iz, cw, ch)] = true;
    // The range covers only coarse cells that some soft cell falls in. With no soft cells, both
    // bounds become 0.
    int cvLo = Integer.MAX_VALUE, cvHi = Integer.MIN_VALUE;
    for (int i = 0; i < cv.length; i++) if (cellUsed[i]) {
      cvLo = Math.min(cvLo, cv[i]);
      cvHi = Math.max(cvHi, cv[i]);
    }
    if (cvLo == Integer.MAX_VALUE) cvLo = cvHi = 0;
    final int spread = cvHi - cvLo;
    // Stretches a narrow range of 1 to 3 steps to span RELIEF_AMP steps while keeping the low end
    // fixed. Example: lo -1, hi 1, spread 2: -1 stays -1, and 1 becomes 2 * 4 / 2 - 1 = 3. Spreads
    // of 0 or of 4 and more are left as they are.
    if (spread > 0 && spread < RELIEF_AMP) {
      for (int i = 0; i < cv.length; i++)
        cv[i] = clampInt(
          (cv[i] - cvLo) * RELIEF_AMP / spread + cvLo, -RELIEF_AMP, RELIEF_AMP);
    }

    // Up to 8 passes pull each coarse value toward its four neighbours. clampInt(v, hi - 1, lo +
    // 1) keeps it within one step of both the highest and lowest neighbour when those differ by at
    // most 2; when they differ more, the result is hi - 1. Updates happen in place, so later cells
    // in a pass see earlier changes.
    for (int pass = 0; pass < 8; pass++) {
      boolean changed = false;
      for (int i = 0; i < cv.length; i++) {
        final int cx = i % cw, cz = i / cw;
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (final int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
          final int nx = cx + d[0], nz = cz + d[1];
          if (nx < 0 || nz < 0 || nx >= cw || nz >= ch) continue;
          final int v = cv[nz * cw + nx];
          lo = Math.min(lo, v);
          hi = Math.max(hi, v);
        }
        if (lo == Integer.MAX_VALUE) continue;
        final int want = clampInt(cv[i], hi - 1, lo + 1);
        if (want != cv[i]) {
          cv[i] = want;
          changed = true;
        }
      }
      if (!changed) break;
    }

    // Distance from each soft cell to the nearest hard cell, from chamfer with toInside true on
    // the soft mask.
    final byte[] hardDist = chamfer(soft, w, h, true);
    final int[] val = new int[n];
    final boolean[] fixed = new boolean[n];
    for (int iz = 0; iz < h; iz++) for (int ix = 0; ix < w; ix++) {
      final int i = iz * w + ix;
      if (!soft[i]) {
        fixed[i] = true;
        continue;
      }
      final int hd = hardDist[i] & 0xFF;
      // Cells within WALL_FLAT = 6 of hard ground are pinned at 0. Beyond that the level fades in
      // by smoothstep over the next RELIEF_FADE = 20 cells: at hd = 16, f = 0.5 stays 0.5 after
      // smoothstep, so a level of 4 becomes 2.
      if (hd <= WALL_FLAT) {
        val[i] = 0;
        fixed[i] = true;
        continue;
      }
      double f = Math.min(1.0, (hd - WALL_FLAT) / (double) Math.max(1, RELIEF_FADE));
      f = f * f * (3.0 - 2.0 * f);
      val[i] = (int) Math.round(reliefLevelAt(ix, iz, pd, cv, cw, ch) * f);
    }
    final boolean[] lotCol = new boolean[n];
    // Each lot takes one level for its whole rectangle, read at its center, or 0 if any of its
    // cells lies in the flat band. Lot cells are pinned and marked so they reach the output even
    // where they are not soft. Later lots in the list overwrite overlapping cells.
    for (final Lot l : lots) {
      final int cix = clampInt(l.cx() - minX, 0, w - 1);
      final int ciz = clampInt(l.cz() - minZ, 0, h - 1);
      int lvl = val[ciz * w + cix];
      boolean touchesFlat = false;
      for (int z = l.z0(); z <= l.z1() && !touchesFlat; z++)
        for (int x = l.x0(); x <= l.x1(); x++) {
          final int ix = x - minX, iz = z - minZ;
          if (ix >= 0 && iz >= 0 && ix < w && iz < h && (hardDist[iz * w + ix] & 0xFF) <= WALL_FLAT) {
            touchesFlat = true;
            break;
          }
        }
      if (touchesFlat) lvl = 0;
      for (int z = l.z0(); z <= l.z1(); z++)
        for (int x = l.x0(); x <= l.x1(); x++) {
          final int ix = x - minX, iz = z - minZ;
          if (ix < 0 || iz < 0 || ix >= w || iz >= h) continue;
          final int i = iz * w + ix;
          val[i] = lvl;
          fixed[i] = true;
          lotCol[i] = true;
        }
    }

    // Up to 12 in-place passes keep free soft cells within one step of their soft or pinned
    // neighbours, using the same clampInt rule as the coarse pass. The outermost raster rows and
    // columns are skipped, which keeps the four neighbour indices in range.
    for (int pass = 0; pass < 12; pass++) {
      boolean changed = false;
      for (int iz = 1; iz < h - 1; iz++) for (int ix = 1; ix < w - 1; ix++) {
        final int i = iz * w + ix;
        if (fixed[i] || !soft[i]) continue;
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int k = 0; k < 4; k++) {
          final int j = (k == 0) ? i - 1 : (k == 1) ? i + 1 : (k == 2) ? i - w : i + w;
          if (soft[j] || fixed[j]) {
            lo = Math.min(lo, val[j]);
            hi = Math.max(hi, val[j]);
          }
        }
        if (lo == Integer.MAX_VALUE) continue;
        final int want = clampInt(val[i], hi - 1, lo + 1);
        if (want != val[i]) {
          val[i] = want;
          changed = true;
        }
      }
      if (!changed) break;
    }
    // Cells that are neither soft nor part of a lot keep 0.
    final byte[] out = new byte[n];
    for (int i = 0; i < n; i++) if (soft[i] || lotCol[i]) out[i] = (byte) val[i];
    return out;
  }

  /**
   * Picks the plan with the smallest outside distance at (x, z), the first on ties; plans not
   * covering the point report 255. Inside cells get that city's flat height plus relief, and from
   * 52 cells out the natural height is kept. Between those, the margin is four times the height
   * difference within 16..52. The distance is jittered by noise that fades in over the first 10
   * cells, and the height eases by smoothstep. Example: flat 70, natural 80, margin 40, distance
   * 20, no jitter: tt = 0.5, t = 0.5, giving 75.
   */
  public static int platformGroundY(
    final List<CityPlan> plans, final int x, final int z, final int natural) {
    int bestD = Integer.MAX_VALUE;
    int bestFlat = 0;
    for (final CityPlan p : plans) {
      final int d = p.distOut(x, z);
      if (d < bestD) {
        bestD = d;
        bestFlat = p.city.flatY() + p.relief(x, z);
      }
    }
    final int fullMargin = 4 + 12 * 4;
    if (bestD >= fullMargin) return natural;
    if (bestD <= 0) return bestFlat;
    final int drop = Math.abs(bestFlat - natural);
    final int margin = Math.max(16, Math.min(fullMargin, drop * 4));
    final double edge = smoothstep(0, 10, bestD);
    final double jit = KenshiBiomeComputer.fbmRaw(
      0x504C4154464DL, x / 26.0, z / 26.0, 2) * margin * 0.35 * edge;
    final double dEff = Math.max(0, bestD + jit);
    if (dEff >= margin) return natural;
    final double tt = 1 - dEff / margin;
    final double t = tt * tt * (3 - 2 * tt);
    return (int) Math.round(natural + (bestFlat - natural) * t);
  }

  /**
   * Clamps to 0..1 before applying the cubic. edge0 and edge1 must differ.
   */
  private static double smoothstep(final double edge0, final double edge1, final double v) {
    final double t = Math.max(0, Math.min(1, (v - edge0) / (edge1 - edge0)));
    return t * t * (3 - 2 * t);
  }

  /**
   * Only town layouts get a platform; every other layout returns the natural height unchanged.
   */
  public int cityGroundY(final int x, final int z, final int natural) {
    if (!CityLook.townLayout(city)) return natural;
    return platformGroundY(java.util.List.of(this), x, z, natural);
  }

  /**
   * Returns 255 off the raster; on the raster the value is at most 63 because of the chamfer cap.
   */
  public int distOut(final int x, final int z) {
    final int ix = x - minX, iz = z - minZ;
    if (ix < 0 || iz < 0 || ix >= w || iz >= h) return 255;
    return dOut[iz * w + ix] & 0xFF;
  }

  /**
   * Territory is the inside plus outside cells up to TERRITORY_EXTRA = 20 away. Points off the
   * raster are never in territory.
   */
  public boolean inTerritory(final int x, final int z) {
    final int ix = x - minX, iz = z - minZ;
    if (ix < 0 || iz < 0 || ix >= w || iz >= h) return false;
    return (dOut[iz * w + ix] & 0xFF) <= TERRITORY_EXTRA;
  }

  /**
   * Linear scan in which the first containing lot in list order wins. Grown lots come before
   * outskirt lots, which are appended later. Returns null between lots.
   */
  public Lot lotAt(final int x, final int z) {
    for (final Lot l : lots) {
      if (x >= l.x0() && x <= l.x1() && z >= l.z0() && z <= l.z1()) return l;
    }
    return null;
  }

  public interface EdgeSink {
    void accept(int x, int z);
  }

  /**
   * Visits cells whose outside distance is exactly 20, the outer ring of the territory, within the
   * square of radius r around (px, pz) clipped to the raster. The visit runs row by row with z as
   * the outer loop.
   */
  public void forEachTerritoryEdge(final int px, final int pz, final int r, final EdgeSink sink) {
    final int x0 = Math.max(minX, px - r), x1 = Math.min(minX + w - 1, px + r);
    final int z0 = Math.max(minZ, pz - r), z1 = Math.min(minZ + h - 1, pz + r);
    for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) {
      final int d = dOut[(z - minZ) * w + (x - minX)] & 0xFF;
      if (d == TERRITORY_EXTRA) sink.accept(x, z);
    }
  }

  public java.util.List<Gate> ways() {
    return gates.isEmpty() ? exits : gates;
  }

  /**
   * Picks the way whose direction has the largest dot product with the vector from the city center
   * to the target, keeping the first on ties. Example: a target due east gives dx > 0 and dz = 0,
   * so an EAST-facing gate scores highest. With neither gates nor exits, a synthetic approach is
   * built.
   */
  public Gate gateToward(final double tx, final double tz) {
    final java.util.List<Gate> from = ways();
    if (from.isEmpty()) return syntheticApproach(tx, tz);
    final double dx = tx - city.cx();
    final double dz = tz - city.cz();
    Gate best = from.get(0);
    double bestDot = -Double.MAX_VALUE;
    for (final Gate g : from) {
      final double dot = g.dir.m_122429_() * dx + g.dir.m_122431_() * dz;
      if (dot > bestDot) {
        bestDot = dot;
        best = g;
      }
    }
    return best;
  }

  /**
   * Walks outward from 6 cells along the unit vector toward the target and keeps the last step
   * that is not OUT, with 6 as the minimum. The gate sits there, and the approach point lies
   * APPROACH_LEN / 2 = 6 cells farther out. A target at the center uses due east. The direction
   * follows the dominant axis, and exact diagonals go to SOUTH or NORTH.
   */
  private Gate syntheticApproach(final double tx, final double tz) {
    final double dx = tx - city.cx(), dz = tz - city.cz();
    final double len = Math.hypot(dx, dz);
    final double ux = len > 1e-6 ? dx / len : 1, uz = len > 1e-6 ? dz / len : 0;
    final int maxT = Math.max(w, h);
    int edge = 6;
    for (int t = 6; t <= maxT; t++) {
      if (zoneAt(city.cx() + (int) Math.round(t * ux), city.cz() + (int) Math.round(t * uz))
        == Zone.OUT) break;
      edge = t;
    }
    final int gx = city.cx() + (int) Math.round(edge * ux), gz = city.cz() + (int) Math.round(edge * uz);
    final int ax = city.cx() + (int) Math.round((edge + APPROACH_LEN / 2.0) * ux);
    final int az = city.cz() + (int) Math.round((edge + APPROACH_LEN / 2.0) * uz);
    final net.minecraft.core.Direction dir = Math.abs(ux) > Math.abs(uz)
      ? (ux > 0 ? net.minecraft.core.Direction.EAST : net.minecraft.core.Direction.WEST)
      : (uz > 0 ? net.minecraft.core.Direction.SOUTH : net.minecraft.core.Direction.NORTH);
    return new Gate(gx, gz, dir, ax, az);
  }

  /**
   * A WALL cell with an OUT cell among its four neighbours; neighbours off the raster also read as
   * OUT.
   */
  public boolean isOuterWallFace(final int x, final int z) {
    if (zoneAt(x, z) != Zone.WALL) return false;
    return zoneAt(x + 1, z) == Zone.OUT || zoneAt(x - 1, z) == Zone.OUT
      || zoneAt(x, z + 1) == Zone.OUT || zoneAt(x, z - 1) == Zone.OUT;
  }

  /**
   * Requires a YARD neighbour, so a wall cell that touches only street or plaza is not an inner
   * face.
   */
  public boolean isInnerWallFace(final int x, final int z) {
    if (zoneAt(x, z) != Zone.WALL) return false;
    return zoneAt(x + 1, z) == Zone.YARD || zoneAt(x - 1, z) == Zone.YARD
      || zoneAt(x, z + 1) == Zone.YARD || zoneAt(x, z - 1) == Zone.YARD;
  }

  /**
   * All four neighbours must also be WALL, so in a 7-thick wall only the middle rows qualify.
   */
  public boolean isWallInterior(final int x, final int z) {
    if (zoneAt(x, z) != Zone.WALL) return false;
    return zoneAt(x + 1, z) == Zone.WALL && zoneAt(x - 1, z) == Zone.WALL
      && zoneAt(x, z + 1) == Zone.WALL && zoneAt(x, z - 1) == Zone.WALL;
  }

  /**
   * The dIn value: 1 on the outermost inside ring and up to WALL_THICK across a wall, with 0
   * outside and off the raster.
   */
  public int wallDepth(final int x, final int z) {
    final int ix = x - minX, iz = z - minZ;
    if (ix < 0 || iz < 0 || ix >= w || iz >= h) return 0;
    return dIn[iz * w + ix] & 0xFF;
  }

  private CityPlan(final CitySites.City c, final long seed) {
    city = c;
    wallH = wallH(c);
    parapetH = parapetH(c);
    final int cx = c.cx(), cz = c.cz();
    final boolean town = CityLook.townLayout(c);
    final boolean walled = town && CityLook.wall(c).fortified();
    final int rank = c.rank();
    // Per-plan hash built from the world seed and the city center. It is advanced once per lot
    // below, so lot hashes depend on lot order, and it then seeds the outskirt and relief phases.
    long hh = mix(seed ^ 0x43504C414E000000L
      ^ (long) cx * -7046029254386353131L
      ^ (long) cz * -4417276706812531889L);

    // The raster spans the grown layout plus RASTER_EXT on each side. With growthHalf 64 the width
    // is 2 * (64 + 56) + 1 = 241.
    final int half = growthHalf(c);
    final int ext = RASTER_EXT;
    minX = cx - half - ext;
    minZ = cz - half - ext;
    w = 2 * (half + ext) + 1;
    h = w;
    // The last argument is 17 for walled cities and -1 otherwise.
    final CityGrowth.Layout lay = CityGrowth.grow(
      c, half, com.alvidor.entity.npc.citizen.CityCitizenDirector.populationCap(c),
      seed, CityLook.outpostKind(c), walled ? 17 : -1);

    plazaX = cx;
    plazaZ = cz;
    plazaHalf = lay.plazaHalf;

    // gx0 and gz0 shift layout-local coordinates to world ones, so layout cell (half, half) is the
    // city center.
    final int gx0 = cx - half, gz0 = cz - half;
    final byte[] zn = new byte[w * h];
    final boolean[] inside = new boolean[w * h];
    for (int iz = 0; iz < h; iz++) {
      for (int ix = 0; ix < w; ix++) {
        final int lx = minX + ix - gx0, lz = minZ + iz - gz0;
        final byte v = lay.at(lx, lz);
        final double dx = lx - half, dz = lz - half;
        // A cell is inside when the layout marks it with a non-negative code and it lies within
        // the layout's wall radius for its direction from the center.
        final boolean in = v >= 0 && Math.hypot(dx, dz) <= lay.wallAt(dx, dz);
        final int i = iz * w + ix;
        inside[i] = in;
        // layout cell codes: 4 = plaza, 1 and 2 = street
        final Zone zone = !in ? Zone.OUT
          : (v == 4 ? Zone.PLAZA
          : (v == 1 || v == 2) ? Zone.STREET : Zone.YARD);
        zn[i] = (byte) zone.ordinal();
      }
    }
    // Both distance fields come from the raw inside mask before any carving, so walls, gates and
    // towers never change dOut or dIn.
    final byte[] dIn = chamfer(inside, w, h, true);
    this.dIn = dIn;
    dOut = chamfer(inside, w, h, false);
    // Walls replace the outermost seven inside rings, including any street or plaza cells there.
    if (walled) {
      for (int i = 0; i < zn.length; i++) {
        final int d = dIn[i] & 0xFF;
        if (d >= 1 && d <= WALL_THICK) zn[i] = (byte) Zone.WALL.ordinal();
      }
    }
    // The field is assigned before carving, so zoneAt reads zn and the tower and climb probes
    // below see the gates and towers already carved.
    this.zone = zn;

    final java.util.List<Lot> built = new java.util.ArrayList<>();
    for (final CityGrowth.Lot gl : lay.lots) {
      final CityProgram.Req q = gl.req();
      // Each lot gets the next value of the running hash.
      hh = mix(hh);
      built.add(new Lot(gx0 + gl.x0(), gz0 + gl.z0(), gx0 + gl.x1(), gz0 + gl.z1(),
        gl.front(), hh, q.shop(), q.house() ? null : q.id()));
    }

    // Terrain sampler used for approach lengths. Without an active biome source it stays null, and
    // carveGate then uses the fixed APPROACH_LEN.
    com.alvidor.worldgen.KenshiTerrainDensityFunction tdf = null;
    final KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
    if (bs != null) {
      tdf = new com.alvidor.worldgen.KenshiTerrainDensityFunction(
        bs.getSeedOffset(), bs.getIslandScale());
    }

    final java.util.List<Gate> gs = new java.util.ArrayList<>();
    final java.util.List<Gate> ex = new java.util.ArrayList<>();
    // Layout gates are converted to world coordinates. For walled cities the carve walk starts 21
    // cells back from the layout gate, against its outward step, and moves outward from there.
    // Unwalled cities instead record an exit whose approach point lies 12 cells beyond.
    for (final CityGrowth.Gate gg : lay.gates) {
      final net.minecraft.core.Direction side = gg.dir();
      final boolean ew = side.m_122434_() == net.minecraft.core.Direction.Axis.X;
      final int step = side.m_122429_() + side.m_122431_();
      final int axis = ew ? gz0 + gg.z() : gx0 + gg.x();
      final int along = ew ? gx0 + gg.x() : gz0 + gg.z();
      if (walled) {
        final Gate g = carveGate(zn, side, axis, along - step * 21, tdf, c.flatY());
        if (g != null) gs.add(g);
      } else {
        final int x = ew ? along : axis, z = ew ? axis : along;
        ex.add(new Gate(x, z, side, x + side.m_122429_() * APPROACH_LEN,
          z + side.m_122431_() * APPROACH_LEN));
      }
    }
    // A walled city with no carved gate gets one facing east, found by walking out along the
    // center row from the center.
    if (walled && gs.isEmpty()) {
      final Gate g = carveGate(zn, net.minecraft.core.Direction.EAST, cz, cx, tdf, c.flatY());
      if (g != null) gs.add(g);
    }
    exits = java.util.Collections.unmodifiableList(ex);

    // st gathers scorpion towers, wt wall towers and wtw watchtowers. wtw stays local and is used
    // only to space later towers and climbs.
    final List<int[]> st = new ArrayList<>(4), wt = new ArrayList<>();
    final List<int[]> wtw = new ArrayList<>();
    final List<int[]> climbList = new ArrayList<>();
    final int ccx = cx, ccz = cz;
    // Every probe ray stops at half + 4 cells from the center.
    final int maxT = half + 4;
    if (walled) {
      // Four diagonal rays scaled by 0.7071 per step; the first WALL cell at distance 6 or more is
      // the hit. Hits closer than 12 are dropped, and the tower goes at hit + 3, the middle of the
      // 7-cell wall.
      for (final int[] d : new int[][]{{1, 1}, {1, -1}, {-1, 1}, {-1, -1}}) {
        int hit = -1;
        for (int t = 6; t <= maxT; t++) {
          if (zoneAt(ccx + (int) Math.round(t * 0.7071 * d[0]),
            ccz + (int) Math.round(t * 0.7071 * d[1])) == Zone.WALL) {
            hit = t;
            break;
          }
        }
        if (hit >= 12) {
          final int mid = hit + WALL_THICK / 2;
          st.add(new int[]{ccx + (int) Math.round(mid * 0.7071 * d[0]),
            ccz + (int) Math.round(mid * 0.7071 * d[1])});
        }
      }

      // The ray count grows with the perimeter, with a minimum of 8: half 120 gives 2 * 120 * 4 /
      // 48 = 20 rays, offset by 0.4 rad. A wall tower is dropped within 40 of a scorpion tower or
      // earlier wall tower, or within 24 of a gate.
      final int nSamples = Math.max(8, (int) (2 * half * 4 / 48.0));
      for (int i = 0; i < nSamples; i++) {
        final double ang = 2 * Math.PI * i / nSamples + 0.4;
        final double cosA = Math.cos(ang), sinA = Math.sin(ang);
        int hit = -1;
        for (int t = 6; t <= maxT; t++) {
          if (zoneAt(ccx + (int) Math.round(t * cosA), ccz + (int) Math.round(t * sinA)) == Zone.WALL) {
            hit = t;
            break;
          }
        }
        if (hit >= 12) {
          final int mid = hit + WALL_THICK / 2;
          final int tx = ccx + (int) Math.round(mid * cosA), tz = ccz + (int) Math.round(mid * sinA);
          boolean tooClose = false;
          for (final int[] s : st) if (near(s, tx, tz, 40)) {
            tooClose = true;
            break;
          }
          for (final int[] s : wt) if (near(s, tx, tz, 40)) {
            tooClose = true;
            break;
          }
          for (final Gate g : gs) if (near(new int[]{g.x(), g.z()}, tx, tz, 24)) {
            tooClose = true;
            break;
          }
          if (!tooClose) wt.add(new int[]{tx, tz});
        }
      }

      // Watchtower rays are sparser: half 120 gives 960 / 150 = 6, offset by 1.9 rad. Spacing is
      // 50 from scorpion and wall towers, 60 from other watchtowers and 30 from gates. Accepted
      // ones are carved as TOWER before the next ray.
      final int nTowerSamples =
        Math.max(1, (int) (2 * half * 4 / 150.0));
      for (int i = 0; i < nTowerSamples; i++) {
        final double ang = 2 * Math.PI * i / nTowerSamples + 1.9;
        final double cosA = Math.cos(ang), sinA = Math.sin(ang);
        int hit = -1;
        for (int t = 6; t <= maxT; t++) {
          if (zoneAt(ccx + (int) Math.round(t * cosA), ccz + (int) Math.round(t * sinA)) == Zone.WALL) {
            hit = t;
            break;
          }
        }
        if (hit >= 12) {
          final int mid = hit + WALL_THICK / 2;
          final int tx = ccx + (int) Math.round(mid * cosA), tz = ccz + (int) Math.round(mid * sinA);
          boolean tooClose = false;
          for (final int[] s : st) if (near(s, tx, tz, 50)) {
            tooClose = true;
            break;
          }
          for (final int[] s : wt) if (near(s, tx, tz, 50)) {
            tooClose = true;
            break;
          }
          for (final int[] s : wtw) if (near(s, tx, tz, 60)) {
            tooClose = true;
            break;
          }
          for (final Gate g : gs) if (near(new int[]{g.x(), g.z()}, tx, tz, 30)) {
            tooClose = true;
            break;
          }
          if (!tooClose) {
            carveWatchtower(zn, ccx, ccz, cosA, sinA, mid);
            wtw.add(new int[]{tx, tz});
          }
        }
      }

      // Climbs are tried on all four sides, except in SLAVE_TRADERS cities, which get none.
      final net.minecraft.core.Direction[] climbSides =
        c.faction() == WorldFaction.SLAVE_TRADERS
          ? new net.minecraft.core.Direction[0]
          : new net.minecraft.core.Direction[]{net.minecraft.core.Direction.NORTH,
          net.minecraft.core.Direction.EAST, net.minecraft.core.Direction.SOUTH,
          net.minecraft.core.Direction.WEST};
      for (final net.minecraft.core.Direction side : climbSides) {
        final int odx = side.m_122429_(), odz = side.m_122431_();
        // (pdx, pdz) is the unit step across the side; for a side whose outward step is along x,
        // it runs along z.
        final int pdx = odz != 0 ? 1 : 0, pdz = odx != 0 ? 1 : 0;
        final int span = half;

        int madeThisSide = 0;
        int lastOff = Integer.MIN_VALUE;
        // Offsets across the side come from CLIMB_PROBES scaled by half. The wall hit must be at
        // least wallH + 5 cells out from the center line.
        for (final double frac : CLIMB_PROBES) {
          final int off = (int) Math.round(span * frac);
          final int sx = ccx + pdx * off, sz = ccz + pdz * off;
          int hit = -1;
          for (int t = 6; t <= maxT; t++) {
            if (zoneAt(sx + odx * t, sz + odz * t) == Zone.WALL) {
              hit = t;
              break;
            }
          }
          if (hit < wallH + 5) continue;
          final int tx = sx + odx * hit, tz = sz + odz * hit;
          boolean tooClose = false;
          // A climb is skipped within CLIMB_SPACING - 8 = 20 cells of any tower or 16 of a gate.
          for (final int[] s : st) if (near(s, tx, tz, CLIMB_SPACING - 8)) {
            tooClose = true;
            break;
          }
          for (final int[] s : wt) if (near(s, tx, tz, CLIMB_SPACING - 8)) {
            tooClose = true;
            break;
          }
          for (final int[] s : wtw) if (near(s, tx, tz, CLIMB_SPACING - 8)) {
            tooClose = true;
            break;
          }
          for (final Gate g : gs) if (near(new int[]{g.x(), g.z()}, tx, tz, 16)) {
            tooClose = true;
            break;
          }
          if (tooClose) continue;
          // the wall must run straight across the ramp's width
          boolean flat = true;
          // Casts 7 parallel rays at offsets -3..3, and each must meet the wall within 2 cells of
          // hit. A ray that finds no wall yields -1 and fails the test.
          for (int k = -(CLIMB_HALF_W + 1); k <= CLIMB_HALF_W + 1 && flat; k++) {
            final int px = sx + pdx * k, pz = sz + pdz * k;
            int kh = -1;
            for (int t = 6; t <= maxT; t++) {
              if (zoneAt(px + odx * t, pz + odz * t) == Zone.WALL) {
                kh = t;
                break;
              }
            }
            if (Math.abs(kh - hit) > 2) flat = false;
          }
          if (!flat) continue;
          // Only the previous accepted climb on this side is compared; offsets closer than 28 to
          // it are skipped.
          if (lastOff != Integer.MIN_VALUE && Math.abs(off - lastOff) < CLIMB_SPACING) continue;
          if (!climbClear(zn, sx, sz, odx, odz, pdx, pdz, hit, built)) continue;
          climbList.add(carveClimbCardinal(zn, sx, sz, odx, odz, pdx, pdz, hit));
          lastOff = off;
          // Stops after CLIMBS_PER_SIDE = 2 climbs on a side.
          if (++madeThisSide >= CLIMBS_PER_SIDE) break;
        }
      }
    }
    gates = java.util.Collections.unmodifiableList(gs);
    scorpionTowers = java.util.Collections.unmodifiableList(st);
    wallTowers = java.util.Collections.unmodifiableList(wt);
    climbs = java.util.Collections.unmodifiableList(climbList);

    // Each walk from the plaza ends at the first OUT or off-raster cell, or after 300 steps.
    // Diagonal walks move one cell on both axes per step.
    final int[][] wps = new int[8][2];
    final int[][] dirs = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
    for (int d = 0; d < 8; d++) {
      int x = plazaX, z = plazaZ;
      for (int k = 0; k < 300; k++) {
        final int ix = x - minX, iz = z - minZ;
        if (ix < 0 || iz < 0 || ix >= w || iz >= h || zn[iz * w + ix] == (byte) Zone.OUT.ordinal()) break;
        x += dirs[d][0];
        z += dirs[d][1];
      }
      wps[d][0] = x + dirs[d][0] * 5;
      wps[d][1] = z + dirs[d][1] * 5;
    }
    perimeterWps = wps;

    // Outskirt placement reads gates, so it runs after gates is set. It applies only to towns
    // whose fields are not inside.
    if (town && !CityLook.fieldsInside(c)) addOutskirts(built, rank, mix(hh ^ 0xF1E1DL));
    // lots must be set before buildRelief, which flattens each lot.
    lots = java.util.Collections.unmodifiableList(built);

    final java.util.List<int[]> streetPts = new java.util.ArrayList<>();
    for (int z = 0; z < h; z++) for (int x = 0; x < w; x++) {
      final int wx = minX + x, wz = minZ + z;
      // The & 7 test also holds for negative coordinates, so a world x of -8 qualifies.
      if (zn[z * w + x] == (byte) Zone.STREET.ordinal() && (wx & 7) == 0 && (wz & 7) == 0)
        streetPts.add(new int[]{wx, wz});
    }
    streetSamples = java.util.Collections.unmodifiableList(streetPts);
    // Three phase offsets in 0..4095 are hashed from the plan hash, and only town layouts get
    // relief.
    reliefMap = town ? buildRelief(zn,
      (int) Math.floorMod(mix(hh ^ 0x5E11L), 4096L), (int) Math.floorMod(mix(hh ^ 0x5E22L), 4096L),
      (int) Math.floorMod(mix(hh ^ 0x5E33L), 4096L), half) : null;

  }

  /**
   * radius + 20 + 4 - 4 - 56 reduces to radius - 36, floored at 24; a radius of 100 gives 64.
   */
  public static int growthHalf(final CitySites.City c) {
    return Math.max(24, c.radius() + TERRITORY_EXTRA + RAMP_LANDING - 4 - RASTER_EXT);
  }

  /**
   * Tried in order, alternating sides of the center, starting at 0.45 of half and then working
   * outward and inward.
   */
  private static final double[] CLIMB_PROBES = {
    0.45, -0.45, 0.62, -0.62, 0.28, -0.28, 0.75, -0.75, 0.36, -0.36,
    0.54, -0.54, 0.18, -0.18, 0.68, -0.68, 0.82, -0.82, 0.10, -0.10};

  private static final int CLIMB_RAMP_LEN = 13;

  private static final int CLIMB_HALF_W = 2;
  private static final int CLIMBS_PER_SIDE = 2;
  private static final int CLIMB_SPACING = 28;

  /**
   * Checks every cell the ramp would use, one wider on each side than the carved width (offsets
   * -3..3), from the wall hit inward for min(13, hit - 1) rows. Wall cells are allowed in the
   * first WALL_THICK / 2 = 3 rows. Other cells past row 0 must be yard or street, and any checked
   * cell within one cell of a lot fails.
   */
  private boolean climbClear(
    final byte[] zn, final int sx, final int sz, final int odx, final int odz,
    final int pdx, final int pdz, final int hit, final List<Lot> lots) {
    final int rampLen = Math.min(CLIMB_RAMP_LEN, hit - 1);
    for (int r = 0; r <= rampLen; r++) {
      final int dist = hit - r;
      for (int t = -(CLIMB_HALF_W + 1); t <= CLIMB_HALF_W + 1; t++) {
        final int x = sx + odx * dist + pdx * t, z = sz + odz * dist + pdz * t;
        final Zone cur = zoneRaw(zn, x, z);
        if (cur == Zone.WALL && r <= WALL_THICK / 2) continue;
        if (r > 0 && cur != Zone.YARD && cur != Zone.STREET) return false;
        for (final Lot l : lots) {
          if (x >= l.x0() - 1 && x <= l.x1() + 1 && z >= l.z0() - 1 && z <= l.z1() + 1) return false;
        }
      }
    }
    return true;
  }

  /**
   * Recovers growthHalf from the raster width: (241 - 1) / 2 - 56 = 64.
   */
  public int wallHalfExtent() {
    return Math.max((w - 1) / 2, (h - 1) / 2) - RASTER_EXT;
  }

  /**
   * Places spots on a circle around the plaza. The radius is half the longer side of the "tower"
   * lot plus 2 when that lot exists, otherwise plazaHalf - 2 with a minimum of 2. Angles advance
   * 0.7 rad per index, so idx 1 with r = 6 gives offsets (5, 4).
   */
  public int[] plazaSpot(final int idx) {
    final Lot keep = lotFor("tower");
    final int r = keep == null
      ? Math.max(2, plazaHalf - 2)
      : Math.max(keep.w(), keep.d()) / 2 + 2;
    final double angle = idx * 0.7;
    return new int[]{plazaX + (int) Math.round(Math.cos(angle) * r),
      plazaZ + (int) Math.round(Math.sin(angle) * r)};
  }

  @Nullable
  public Lot lotFor(final String building) {
    // Returns the first match in list order; lots with a null building never match.
    for (final Lot l : lots) if (building.equals(l.building())) return l;
    return null;
  }

  private record Req(String id, int pad, int shop, boolean nearGate) {
  }

  /**
   * Catalog footprint plus one cell of padding on each side; ids without a stub get 15 by 15.
   */
  private static int[] padDims(final String id) {
    final BuildingCatalog.Stub s = BuildingCatalog.stub(BuildingCatalog.resolve(id));
    if (s != null) return new int[]{s.w() + 2, s.l() + 2};
    return new int[]{15, 15};
  }

  private static int padLong(final String id) {
    final int[] d = padDims(id);
    return Math.max(d[0], d[1]);
  }

  /**
   * Non-town layouts get a fixed list of eight entries. Towns get barak first (inserted at index
   * 0), then the bar, four shops and the yards. Tier 1 adds a mine, and tier 2 adds another farm
   * on top of that.
   */
  private static List<Req> required(final boolean town, final int rank) {
    final List<Req> out = new ArrayList<>();
    if (!town) {
      out.add(new Req("saloon_bar", padLong("saloon_bar"), ShopType.BARMAN.ordinal(), false));
      out.add(new Req("yard_warehouse", padLong("yard_warehouse"), -1, false));
      out.add(new Req("yard_field", padLong("yard_field"), -1, true));
      out.add(new Req("yard_field", padLong("yard_field"), -1, true));
      out.add(new Req("yard_mine", padLong("yard_mine"), -1, true));
      out.add(new Req("yard_smithy", padLong("yard_smithy"), -1, false));
      out.add(new Req("yard_field", padLong("yard_field"), -1, true));
      out.add(new Req("yard_mine", padLong("yard_mine"), -1, true));
      return out;
    }
    out.add(new Req("saloon_bar", padLong("saloon_bar"), ShopType.BARMAN.ordinal(), false));
    out.add(new Req("shop", padLong("shop"), ShopType.WEAPONS.ordinal(), false));
    out.add(new Req("shop", padLong("shop"), ShopType.ARMOR.ordinal(), false));
    out.add(new Req("shop", padLong("shop"), ShopType.BUILDING.ordinal(), false));
    out.add(new Req("shop", padLong("shop"), ShopType.MIXED.ordinal(), false));
    out.add(0, new Req("barak", padLong("barak"), -1, false));
    out.add(new Req("yard_warehouse", padLong("yard_warehouse"), -1, false));
    out.add(new Req("yard_smithy", padLong("yard_smithy"), -1, false));
    out.add(new Req("yard_farm", padLong("yard_farm"), -1, true));
    out.add(new Req("yard_mine", padLong("yard_mine"), -1, true));
    out.add(new Req("yard_jail", padLong("yard_jail"), -1, false));
    final int tier = com.alvidor.alife.Settlement.cityTier(rank);
    out.add(new Req("yard_farm", padLong("yard_farm"), -1, true));
    out.add(new Req("yard_smithy", padLong("yard_smithy"), -1, false));
    if (tier >= 1) out.add(new Req("yard_mine", padLong("yard_mine"), -1, true));
    if (tier >= 2) out.add(new Req("yard_farm", padLong("yard_farm"), -1, true));
    return out;
  }

  private static java.util.List<String> wantedVarietyStatic(
    final com.alvidor.factions.FactionId faction) {
    // Robot factions get an empty list and every other faction the same three ids, always in a new
    // mutable list.
    return faction.isRobotFaction() ? new java.util.ArrayList<>()
      : new java.util.ArrayList<>(java.util.List.of("tower", "ulitka", "laba"));
  }

  /**
   * Sizes the outskirt set by city tier: tier 0 wants 2 fields and 1 mine, tier 1 wants 4 and 1,
   * and tier 2 or more wants 6 and 2.
   */
  private void addOutskirts(final List<Lot> built, final int rank, final long seed) {
    final int tier = com.alvidor.alife.Settlement.cityTier(rank);
    int fields = tier >= 2 ? 6 : tier == 1 ? 4 : 2;
    int mines = tier >= 2 ? 2 : 1;
    final List<String> want = new ArrayList<>();
    final int total = fields + mines;
    for (int i = 0; i < total; i++) {
      // Every third slot takes a mine while mines remain. Tier 2 yields F, F, M, F, F, M, F, F,
      // and tier 0 yields F, F, M.
      want.add(((i % 3 == 2) && mines-- > 0) ? "yard_mine" : (fields-- > 0 ? "yard_field" : "yard_mine"));
    }
    int k = 0;
    // Two rings outward; in each ring every gate is tried on both sides. A failed placement keeps
    // the same id for the next slot. Each lot's hash is seed + k * 40503, where k counts only
    // placed lots.
    for (int ring = 0; ring < 2 && k < want.size(); ring++) {
      for (final Gate g : gates) {
        for (int side = -1; side <= 1 && k < want.size(); side += 2) {
          final Lot l = outskirtLot(g, side, ring, want.get(k), seed + k * 40503L, built);
          if (l != null) {
            built.add(l);
            k++;
          }
        }
      }
    }
  }

  @Nullable
  private Lot outskirtLot(
    final Gate g, final int side, final int ring, final String id,
    final long hash, final List<Lot> built) {
    // Fields are 21 cells along the gate direction by 16 across; mines are 13 by 13. Ring 0 starts
    // 7 cells past the gate, and ring 1 starts len + 3 farther out. Both sit 8 cells to the side
    // of the gate's line.
    final boolean field = id.equals("yard_field");
    final int len = field ? 21 : 13, dep = field ? 16 : 13;
    final int a0 = 7 + ring * (len + 3), t0 = 8;
    final boolean ew = g.dir().m_122434_() == net.minecraft.core.Direction.Axis.X;
    final int ox = g.dir().m_122429_(), oz = g.dir().m_122431_();
    final int xa = ew ? g.x() + ox * a0 : g.x() + side * t0;
    final int xb = ew ? g.x() + ox * (a0 + len - 1) : g.x() + side * (t0 + dep - 1);
    final int za = ew ? g.z() + side * t0 : g.z() + oz * a0;
    final int zb = ew ? g.z() + side * (t0 + dep - 1) : g.z() + oz * (a0 + len - 1);
    final int x0 = Math.min(xa, xb), x1 = Math.max(xa, xb);
    final int z0 = Math.min(za, zb), z1 = Math.max(za, zb);
    // Rejected within 2 cells of the raster edge, when any cell of the lot or its one-cell border
    // is not OUT, or when it overlaps an existing lot.
    if (x0 < minX + 2 || z0 < minZ + 2 || x1 >= minX + w - 2 || z1 >= minZ + h - 2) return null;
    for (int x = x0 - 1; x <= x1 + 1; x++) for (int z = z0 - 1; z <= z1 + 1; z++)
      if (zoneAt(x, z) != Zone.OUT) return null;
    for (final Lot o : built) {
      if (o.x0() <= x1 && o.x1() >= x0 && o.z0() <= z1 && o.z1() >= z0) return null;
    }
    // The front faces back across the 8-cell gap toward the line running out from the gate.
    final net.minecraft.core.Direction front = ew
      ? (side > 0 ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.SOUTH)
      : (side > 0 ? net.minecraft.core.Direction.WEST : net.minecraft.core.Direction.EAST);
    return new Lot(x0, z0, x1, z1, front, hash, -1, id);
  }

  private Gate carveGate(
    final byte[] zn, final net.minecraft.core.Direction side, final int axis, final int from,
    @javax.annotation.Nullable final com.alvidor.worldgen.KenshiTerrainDensityFunction tdf,
    final int flatY) {
    final boolean ew = side == net.minecraft.core.Direction.EAST
      || side == net.minecraft.core.Direction.WEST;
    final int step = (side == net.minecraft.core.Direction.EAST
      || side == net.minecraft.core.Direction.SOUTH) ? 1 : -1;

    // Walks outward from `from` for up to 300 cells until the first OUT cell; the gate edge is the
    // last non-OUT cell before it. No OUT cell within that range means no gate.
    int pos = from, edge = Integer.MIN_VALUE;
    for (int k = 0; k < 300; k++) {
      final int x = ew ? pos : axis, z = ew ? axis : pos;
      if (zoneRaw(zn, x, z) == Zone.OUT) {
        edge = pos - step;
        break;
      }
      pos += step;
    }
    if (edge == Integer.MIN_VALUE) return null;
    // The gate is 9 cells wide (offsets -4..4). It is always WALL_THICK deep, and extends further
    // while cells remain WALL, up to 21 deep in total.
    final int MAX_GATE_DEPTH = WALL_THICK + 14;
    for (int t = -GATE_HALF_W; t <= GATE_HALF_W; t++) {
      for (int r = 0; r < MAX_GATE_DEPTH; r++) {
        final int p = edge - r * step;
        final int x = ew ? p : axis + t, z = ew ? axis + t : p;
        if (r < WALL_THICK || zoneRaw(zn, x, z) == Zone.WALL) setZone(zn, x, z, Zone.GATE);
        else break;
      }
    }

    // A tower 7 cells wide flanks each side of the gate, from 4 cells outside the edge (r < 0,
    // always set) to 8 cells inside, where only non-OUT cells are set.
    for (int sgn = -1; sgn <= 1; sgn += 2) {
      for (int t = GATE_HALF_W + 1; t <= GATE_HALF_W + GATE_TOWER_W; t++) {
        for (int r = -4; r < 9; r++) {
          final int p = edge - r * step;
          final int x = ew ? p : axis + sgn * t, z = ew ? axis + sgn * t : p;

          if (r < 0 || zoneRaw(zn, x, z) != Zone.OUT) setZone(zn, x, z, Zone.TOWER);
        }
      }
    }

    // approach runs outward until the terrain is within ramp reach of the city floor
    int len = APPROACH_LEN;
    // Searches outward from 5 to 96 cells for the first point whose target height differs from
    // flatY by at most k - 4, and sets len = max(12, k + 4). Without a match it stays 100.
    // Example: flatY 70 and a target of 82 at k = 20 give 12 <= 16, so len is 24. During
    // construction reliefMap is not yet assigned, so relief() inside cityGroundY adds 0.
    if (tdf != null) {
      final int MAX_RAMP = APPROACH_MAX;
      len = MAX_RAMP + RAMP_LANDING;
      for (int k = 5; k <= MAX_RAMP; k++) {
        final int gx = ew ? edge + step * k : axis;
        final int gz = ew ? axis : edge + step * k;
        final int target = Math.max(
          cityGroundY(gx, gz, tdf.surfaceHeightAt(gx, gz)) - 1, SEA + 1);
        if (Math.abs(target - flatY) <= k - RAMP_LANDING) {
          len = Math.max(APPROACH_LEN, k + RAMP_LANDING);
          break;
        }
      }
    }
    final int ax = ew ? edge + step * len : axis, az = ew ? axis : edge + step * len;
    return new Gate(ew ? edge : axis, ew ? axis : edge, side, ax, az);
  }

  /**
   * Marks a block 7 cells across and 11 cells deep as TOWER, centered mid cells out along the ray.
   * Cells are placed by rounding the rotated offsets, and OUT cells are left alone.
   */
  private void carveWatchtower(
    final byte[] zn, final int ccx, final int ccz,
    final double ux, final double uz, final int mid) {
    final double sx = ux, sz = uz;
    final double tx = -uz, tz = ux;
    final int rHalf = 5;
    for (int t = -3; t <= 3; t++) {
      for (int r = -rHalf; r <= rHalf; r++) {
        final double dist = mid + r;
        final int x = (int) Math.round(ccx + dist * sx + t * tx);
        final int z = (int) Math.round(ccz + dist * sz + t * tz);
        if (zoneRaw(zn, x, z) == Zone.OUT) continue;
        setZone(zn, x, z, Zone.TOWER);
      }
    }
  }

  // Returns {groundX, groundZ, topX, topZ, inwardDx, inwardDz}.
  private int[] carveClimbCardinal(
    final byte[] zn, final int sx, final int sz, final int odx, final int odz,
    final int pdx, final int pdz, final int hit) {
    // Only yard and street cells become CLIMB, so the wall cell at hit stays WALL. Example: hit 30
    // gives rampLen 13, covering distances 30 down to 17, and the ground point sits at 17.
    final int rampLen = Math.min(CLIMB_RAMP_LEN, hit - 1);
    for (int r = 0; r <= rampLen; r++) {
      final int dist = hit - r;
      final int cx = sx + odx * dist, cz = sz + odz * dist;
      for (int t = -CLIMB_HALF_W; t <= CLIMB_HALF_W; t++) {
        final int x = cx + pdx * t, z = cz + pdz * t;
        final Zone cur = zoneRaw(zn, x, z);
        if (cur == Zone.YARD || cur == Zone.STREET) setZone(zn, x, z, Zone.CLIMB);
      }
    }
    final int topX = sx + odx * hit, topZ = sz + odz * hit;
    final int groundX = sx + odx * (hit - rampLen), groundZ = sz + odz * (hit - rampLen);
    return new int[]{groundX, groundZ, topX, topZ, -odx, -odz};
  }

  /**
   * Same as zoneAt but reads the array passed in, for use while the constructor is still building
   * it.
   */
  private Zone zoneRaw(final byte[] zn, final int x, final int z) {
    final int ix = x - minX, iz = z - minZ;
    if (ix < 0 || iz < 0 || ix >= w || iz >= h) return Zone.OUT;
    return ZONES[zn[iz * w + ix]];
  }

  /**
   * Writes off the raster are ignored, so carving near the raster edge is clipped.
   */
  private void setZone(final byte[] zn, final int x, final int z, final Zone v) {
    final int ix = x - minX, iz = z - minZ;
    if (ix < 0 || iz < 0 || ix >= w || iz >= h) return;
    zn[iz * w + ix] = (byte) v.ordinal();
  }

  // Two-pass 8-neighbour chamfer distance to the nearest cell whose inside flag differs from toInside, capped at 63.
  private static byte[] chamfer(final boolean[] inside, final int w, final int h, final boolean toInside) {
    // Diagonal steps cost 1, like straight ones, so distances are Chebyshev-like: a cell two
    // columns and two rows from the nearest differing cell reads 2. The forward pass looks left,
    // up, up-left and up-right, and the backward pass mirrors them. With no differing cell
    // anywhere, every cell stays at 63.
    final byte[] d = new byte[w * h];
    final int CAP = 63;
    for (int i = 0; i < d.length; i++) d[i] = (inside[i] == toInside) ? (byte) CAP : 0;
    for (int z = 0; z < h; z++) for (int x = 0; x < w; x++) {
      final int i = z * w + x;
      if (d[i] == 0) continue;
      int best = d[i] & 0xFF;
      if (x > 0) best = Math.min(best, (d[i - 1] & 0xFF) + 1);
      if (z > 0) best = Math.min(best, (d[i - w] & 0xFF) + 1);
      if (x > 0 && z > 0) best = Math.min(best, (d[i - w - 1] & 0xFF) + 1);
      if (x < w - 1 && z > 0) best = Math.min(best, (d[i - w + 1] & 0xFF) + 1);
      d[i] = (byte) Math.min(CAP, best);
    }
    for (int z = h - 1; z >= 0; z--) for (int x = w - 1; x >= 0; x--) {
      final int i = z * w + x;
      if (d[i] == 0) continue;
      int best = d[i] & 0xFF;
      if (x < w - 1) best = Math.min(best, (d[i + 1] & 0xFF) + 1);
      if (z < h - 1) best = Math.min(best, (d[i + w] & 0xFF) + 1);
      if (x < w - 1 && z < h - 1) best = Math.min(best, (d[i + w + 1] & 0xFF) + 1);
      if (x > 0 && z < h - 1) best = Math.min(best, (d[i + w - 1] & 0xFF) + 1);
      d[i] = (byte) Math.min(CAP, best);
    }
    return d;
  }

  /**
   * When lo exceeds hi the result is lo; the relief passes hit this case when neighbours differ by
   * more than two.
   */
  private static int clampInt(final int v, final int lo, final int hi) {
    return Math.max(lo, Math.min(hi, v));
  }

  private static double u01(final long h, final int shift) {
    return ((h >>> shift) & 0xFFFFL) / 65535.0;
  }

  // 64-bit hash finalizer
  private static long mix(long z) {
    z = (z ^ (z >>> 30)) * -4658895280553007687L;
    z = (z ^ (z >>> 27)) * -7723592293110705685L;
    return z ^ (z >>> 31);
  }
}
