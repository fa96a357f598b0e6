package com.alvidor.war.siege;

import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.block.siege.SiegeRig;
import com.alvidor.entity.siege.CatapultTier;
import com.alvidor.entity.siege.SiegeBallistics;
import com.alvidor.util.LoadedChunks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The mechanical ballistics — how a siege engine computes where to point so
 * its shot lands on the target, and whether the flight path is clear.
 */
public final class MachineAim {
  private MachineAim() {}

  /** Bolt gravity per tick². */
  static final float BOLT_GRAVITY = 0.05f;

  /** Burst spread in blocks at the tier's max range for skill 0 (novice)
   *  and skill 100 (master). */
  static final double SPREAD_NOVICE = 2.0;

  static final double SPREAD_MASTER = 0.15;

  // ── THE SHOT ────────────────────────────────────
  /** One solved firing solution. */
  public record Shot(float yaw, float pitch, boolean direct, double miss, boolean clear) {
    /** The vertical launch component the solution was found with. */
    public float loft(CatapultTier t) {
      // A direct launch adds no loft.
      return direct ? 0 : t.loft;
    }
  }

  // ── WHERE TO POINT ──────────────────────────────
  /** One tick of flight from `from` to `to`; returns true to stop the flight. */
  private interface Leg {
    boolean on(Vec3 from, Vec3 to);
  }

  /** Ticks modelled per shot — 40 s of flight. */
  private static final int STEPS = 800;

  /** Pitch search bounds in degrees, ±MAX_UP. */
  static final int MAX_UP = 89;

  /** Per-tick gravity of the tier's projectile. */
  public static float gravity(CatapultTier t) {
    // MEDIUM uses bolt gravity; every other tier uses 0.0258.
    return t == CatapultTier.MEDIUM ? BOLT_GRAVITY : 0.0258f;
  }

  /** The firing solution for one launch. Yaw is refined twice against the
   *  muzzle position, since the muzzle sits off the block center. Pitch is
   *  scanned over the whole range for the direct launch and, when the tier
   *  has loft, the lofted one; sign changes of the height error are
   *  bisected into roots. The lowest-elevation root with a clear path wins,
   *  then the lowest root at all, then the scanned pitch that came closest. */
  public static Shot solve(@Nullable Level level, CatapultTier tier, float power, BlockPos pos, Vec3 target) {
    float yaw = yawTo(pos.m_252807_(), target);
    for (int i = 0; i < 2; i++) {
      // The muzzle moves with yaw, so each pass re-aims from where the muzzle now sits, at a fixed
      // pitch of -20.
      yaw = yawTo(SiegeRig.muzzle(tier, pos, yaw, -20.0f), target);
    }
    List<Shot> roots = new ArrayList<>();
    // Shared by both launch modes; a later mode replaces it only with a strictly smaller miss.
    Shot far = null;
    for (boolean direct : new boolean[] {true, false}) {
      if (!direct && tier.loft <= 0) continue; // no lofted launch for this tier
      float loft = direct ? 0.0f : tier.loft;
      // e[i] holds the rise at pitch i - MAX_UP: e[0] is pitch -89, e[89] is pitch 0.
      double[] e = new double[MAX_UP + 1];
      for (int i = 0; i <= MAX_UP; i++) {
        e[i] = rise(tier, power, pos, yaw, i - MAX_UP, target, loft);
      }
      // A sign change between neighbours brackets a root inside that one-degree step; the scan
      // covers pitch -89..0 only.
      for (int i = MAX_UP; i > 0; i--) {
        double a = e[i], b = e[i - 1];
        if (Math.signum(a) == Math.signum(b)) continue;
        float p = bisect(tier, power, pos, yaw, i - MAX_UP, i - MAX_UP - 1, target, loft);
        // With no level there is nothing to trace, so every root is marked clear up front and
        // clear() is never called with null.
        roots.add(new Shot(yaw, p, direct, Math.abs(rise(tier, power, pos, yaw, p, target, loft)), level == null));
      }
      // Closest scanned pitch, the fallback when there is no root.
      for (int i = 0; i <= MAX_UP; i++) {
        if (far == null || Math.abs(e[i]) < far.miss()) {
          far = new Shot(yaw, i - MAX_UP, direct, Math.abs(e[i]), false);
        }
      }
    }
    // Sorted by true launch elevation with the loft included, since a lofted shot's pitch alone
    // does not give its angle.
    roots.sort(Comparator.comparingDouble(s -> elevation(s, tier)));
    for (Shot r : roots) {
      if (!r.clear() && !clear(level, tier, power, pos, yaw, r.pitch(), target, r.loft(tier))) continue;
      return new Shot(r.yaw(), r.pitch(), r.direct(), r.miss(), true);
    }
    // Reached only with a level and no clear root: the lowest root, still flagged not clear.
    if (!roots.isEmpty()) return roots.get(0);
    return far != null ? far : new Shot(yaw, -45, false, 999, false);
  }

  static double elevation(Shot s, CatapultTier tier) {
    Vec3 look = SiegeBallistics.lookVector(s.yaw(), s.pitch());
    Vec3 d = new Vec3(look.f_82479_, look.f_82480_ + s.loft(tier), look.f_82481_);
    // Degrees above the horizontal, e.g. horizontal length 1 and vertical 1 give 45.
    return Math.toDegrees(Math.atan2(d.f_82480_, Math.hypot(d.f_82479_, d.f_82481_)));
  }

  // ── IS IT CLOSE ENOUGH ──────────────────────────
  /** Cone half-angle in degrees at skill `skill` (0..100): the spread in
   *  blocks, linear from SPREAD_NOVICE to SPREAD_MASTER, seen at the tier's
   *  max range. */
  public static double spread(CatapultTier tier, int skill) {
    // Skill is clamped to 0..100; at 50, blocks = 2.0 + (0.15 - 2.0) * 0.5 = 1.075, and at range
    // 100 that is about 0.62 degrees.
    double f = Math.max(0, Math.min(100, skill)) / 100.0;
    double blocks = SPREAD_NOVICE + (SPREAD_MASTER - SPREAD_NOVICE) * f;
    return Math.toDegrees(Math.atan2(blocks, maxRange(tier)));
  }

  /** The tier's max range, cached per tier. */
  private static final Map<CatapultTier, Double> RANGE = new ConcurrentHashMap<>();

  static double maxRange(CatapultTier tier) {
    // Computed once per tier, with no level, target at the origin and charge launchPower *
    // MARK_POWER[1].
    return RANGE.computeIfAbsent(tier, t -> SiegeBallistics.effectiveRange(
            null, t, t.launchPower * SiegeEngineBlockEntity.MARK_POWER[1], Vec3.f_82478_));
  }

  /** Deterministic low-discrepancy point for burst index `n`.
   *  Returns {dx, dy} in [-1, 1]². */
  public static double[] offset(int n) {
    // Plastic number: a two-dimensional additive-recurrence sequence.
    double g = 1.324717957244746;
    // For n >= 0 both values stay in [0, 1); n = 0 gives {0, 0}, so the first shot of a burst
    // keeps the solved aim; n = 1 gives about {-0.490, -0.860}.
    double u = (0.5 + n / g) % 1.0;
    double v = (0.5 + n / (g * g)) % 1.0;
    return new double[] {2 * u - 1, 2 * v - 1};
  }

  /** Apply per-shot dispersion to a solved shot. `skill` (0..100) controls
   *  the cone size; `n` cycles through the burst. Returns {yaw, pitch}, the
   *  pitch clamped to [-MAX_UP, 0]. */
  public static float[] withSpread(CatapultTier tier, Shot s, int skill, int n) {
    double sp = spread(tier, skill);
    double[] o = offset(n);
    return new float[] {
      (float) (s.yaw() + o[0] * sp),
      (float) Math.max(-MAX_UP, Math.min(0, s.pitch() + o[1] * sp))
    };
  }
  // ── TRAJECTORY SWEEP — first block or target ────

  /** Height of the flight above the target where it reaches the target's
   *  horizontal distance; negative when it falls short or drops 64 blocks
   *  below the target first. */
  static double rise(CatapultTier tier, float power, BlockPos pos, float yaw, float pitch, Vec3 target, float loft) {
    Vec3 m = SiegeRig.muzzle(tier, pos, yaw, pitch);
    double reach = Math.hypot(target.f_82479_ - m.f_82479_, target.f_82481_ - m.f_82481_);
    Vec3 v = launch(power, yaw, pitch, loft);
    double h = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_), vy = v.f_82480_;
    // Kept as the float 0.99f so drag matches step(), which scales by the same float.
    double r = 0.99f; // per-tick drag
    double g = gravity(tier);
    double floor = target.f_82480_ - 64;
    double px = 0, py = m.f_82480_;
    for (int i = 0; i < STEPS; i++) {
      double nx = px + h, ny = py + vy;
      // Interpolates within the tick to the exact crossing; the h <= 0 guard avoids a division
      // when the target is reached without horizontal speed.
      if (nx >= reach) return py + (ny - py) * (h <= 0 ? 0 : (reach - px) / h) - target.f_82480_;
      px = nx;
      py = ny;
      // Move first, then drag, then gravity: the same order as fly() and step(), so roots found
      // here agree with the trace.
      h *= r;
      vy = vy * r - g;
      // The shortfall is added so a miss further short scores lower, keeping the sign for
      // bisection and an order for the fallback.
      if (py < floor) return -64 - (reach - px);
    }
    return -64 - (reach - px);
  }

  private static final Map<Long, double[]> REACH = new ConcurrentHashMap<>();
  /** Table covers ±160 blocks of relative Y. */
  static final int REACH_DY = 160;

  /** An upper bound on the horizontal distance this tier and charge can
   *  reach at a target `dy` blocks above the shooter (negative when below),
   *  widened by the muzzle's offset over every pitch plus a margin. */
  public static double reachBound(CatapultTier tier, float power, double dy) {
    // Keyed by the tier and the exact bits of the charge.
    double[] t = REACH.computeIfAbsent(
        ((long) tier.ordinal() << 32) | (Float.floatToIntBits(power) & 0xffffffffL),
        k -> reachTable(tier, power));
    double[] off = MUZZLE.computeIfAbsent(tier, MachineAim::muzzleSpread);
    // The table is relative to the muzzle, which sits off[0]..off[1] above the block centre, plus
    // a 2-block margin; dy 10 with off {-1, 3} scans heights 5..13.
    int lo = (int) Math.floor(dy - off[1]) - 2,
            hi = (int) Math.ceil(dy - off[0]) + 2;
    double best = 0;
    for (int d = lo; d <= hi; d++) {
      // Heights past ±160 read the edge rows.
      int j = Math.max(-REACH_DY, Math.min(REACH_DY, d)) + REACH_DY;
      best = Math.max(best, t[j]);
    }
    // Best 100 with a side offset of 2 gives 100 * 1.05 + 2 + 4 = 111.
    return best * 1.05 + off[2] + 4.0;
  }

  /** Muzzle offset from the block center over every pitch at yaw 0:
   *  {lowest rise, highest rise, largest horizontal offset}. */
  private static final Map<CatapultTier, double[]> MUZZLE = new ConcurrentHashMap<>();

  private static double[] muzzleSpread(CatapultTier tier) {
    double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE, side = 0;
    var c = BlockPos.f_121853_.m_252807_();
    for (int deg = -MAX_UP; deg <= MAX_UP; deg++) {
      Vec3 d = SiegeRig.muzzle(tier, BlockPos.f_121853_, 0, deg).m_82546_(c);
      lo = Math.min(lo, d.f_82480_);
      hi = Math.max(hi, d.f_82480_);
      side = Math.max(side, Math.hypot(d.f_82479_, d.f_82481_));
    }
    return new double[] {lo, hi, side};
  }

  /** One charge's flight table: the farthest a projectile reaches at each
   *  integer relative height, over the full pitch sweep and both launch
   *  modes. Built once per charge. */
  private static double[] reachTable(CatapultTier tier, float power) {
    double[] t = new double[2 * REACH_DY + 1];
    double r = 0.99f, g = gravity(tier);
    for (float loft : new float[] {0.0f, tier.loft}) {
      // A negative loft means no lofted mode; loft 0 repeats the direct sweep, which leaves the
      // maxima unchanged.
      if (loft < 0) continue;
      for (int deg = -MAX_UP; deg <= MAX_UP; deg++) {
        Vec3 v = launch(power, 0.0f, deg, loft);
        double h = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_), vy = v.f_82480_;
        double px = 0, py = 0;
        // Stops once the flight is below the lowest row.
        for (int i = 0; i < STEPS && py > -REACH_DY - 1; i++) {
          double nx = px + h, ny = py + vy;
          // every integer height this segment crosses
          int a = (int) Math.ceil(Math.min(py, ny)), b = (int) Math.floor(Math.max(py, ny));
          for (int y = Math.max(a, -REACH_DY); y <= Math.min(b, REACH_DY); y++) {
            // Equal heights only occur when a == b == py, so the segment's far end is used.
            double f = (ny == py) ? 1 : (y - py) / (ny - py);
            int k = y + REACH_DY;
            t[k] = Math.max(t[k], px + (nx - px) * f);
          }
          px = nx;
          py = ny;
          h *= r;
          vy = vy * r - g;
        }
      }
    }
    return t;
  }

  /** Closest distance the flight passes to the target. */
  public static double closest(CatapultTier tier, float power, BlockPos pos, float yaw, float pitch, Vec3 target,
      float loft) {
    double[] best = {Double.MAX_VALUE};
    fly(tier, power, pos, yaw, pitch, target, loft, (p, next) -> {
      Vec3 seg = next.m_82546_(p);
      double len2 = seg.m_82556_();
      // Projects the target onto this tick's segment, clamped to its ends; a zero-length segment
      // uses its start.
      double t = len2 <= 0 ? 0 : Math.max(0, Math.min(1, target.m_82546_(p).m_82526_(seg) / len2));
      best[0] = Math.min(best[0], p.m_82549_(seg.m_82490_(t)).m_82554_(target));
      return false;
    });
    return best[0];
  }

  /** Steps the flight tick by tick until the leg stops it, it falls 64
   *  blocks below the target, or STEPS run out. */
  private static void fly(CatapultTier tier, float power, BlockPos pos, float yaw, float pitch, Vec3 target,
      float loft, Leg leg) {
    Vec3 p = SiegeRig.muzzle(tier, pos, yaw, pitch);
    Vec3 v = launch(power, yaw, pitch, loft);
    float g = gravity(tier);
    for (int i = 0; i < STEPS; i++) {
      Vec3 next = p.m_82549_(v);
      // The leg sees each segment before the flight advances; the 64-block floor is checked after.
      if (leg.on(p, next)) return;
      p = next;
      v = step(v, g);
      if (p.f_82480_ < target.f_82480_ - 64) return;
    }
  }

  /** Bisects the pitch between `a` and `b` where the rise changes sign. */
  private static float bisect(CatapultTier tier, float power, BlockPos pos, float yaw, float a, float b, Vec3 target,
      float loft) {
    double fa = rise(tier, power, pos, yaw, a, target, loft);
    // Thirty halvings shrink the one-degree bracket to about 1e-9 degrees, finer than a float
    // pitch can hold.
    for (int i = 0; i < 30; i++) {
      float mid = (a + b) / 2;
      double fm = rise(tier, power, pos, yaw, mid, target, loft);
      // a keeps the sign of fa throughout, so the root stays between a and b.
      if (Math.signum(fm) == Math.signum(fa)) {
        a = mid;
        fa = fm;
      } else {
        b = mid;
      }
    }
    return (a + b) / 2;
  }

  static boolean clear(Level level, CatapultTier tier, float power, BlockPos pos, float yaw, float pitch, Vec3 target,
      float loft) {
    return trace(level, tier, power, pos, yaw, pitch, target, loft) == REACHED;
  }

  /** Where the flight first hits a block, or null when it reaches the target. */
  @Nullable
  public static Vec3 firstHit(Level level, CatapultTier tier, float power, BlockPos pos, float yaw, float pitch,
      Vec3 target, float loft) {
    Vec3 t = trace(level, tier, power, pos, yaw, pitch, target, loft);
    return t == REACHED ? null : t;
  }

  /** Marker instance for a flight that reached the target. */
  private static final Vec3 REACHED = new Vec3(0, 0, 0);

  /** REACHED when the flight comes within 2 blocks of the target, the point
   *  where it enters a solid loaded block other than the engine's own, or
   *  null when it does neither. */
  @Nullable
  private static Vec3 trace(Level level, CatapultTier tier, float power, BlockPos pos, float yaw, float pitch,
      Vec3 target, float loft) {
    Vec3[] out = {null};
    fly(tier, power, pos, yaw, pitch, target, loft, (p, next) -> {
      // Tested before blocks, so a target inside a solid block still counts as reached.
      if (next.m_82554_(target) <= 2.0) {
        out[0] = REACHED;
        return true;
      }
      BlockPos bp = BlockPos.m_274446_(next);
      if (!level.m_151570_(bp) && LoadedChunks.block(level, bp)
          && !level.m_8055_(bp).m_60812_(level, bp).m_83281_() && !bp.equals(pos)) {
        out[0] = next;
        return true;
      }
      return false;
    });
    return out[0];
  }

  /** Launch velocity: the look vector with the loft added, scaled to `power`. */
  private static Vec3 launch(float power, float yaw, float pitch, float loft) {
    Vec3 look = SiegeBallistics.lookVector(yaw, pitch);
    // Normalised after the loft is added, so loft bends the direction but the speed is always
    // power; look (1, 0, 0) with loft 1 becomes (0.707, 0.707, 0) * power.
    return new Vec3(look.f_82479_, look.f_82480_ + loft, look.f_82481_).m_82541_().m_82490_(power);
  }

  /** One tick of drag and gravity. */
  private static Vec3 step(Vec3 v, float g) {
    return v.m_82490_(0.99f).m_82492_(0, g, 0);
  }

  private static float yawTo(Vec3 from, Vec3 target) {
    // A target straight along +z gives yaw 0; one along +x gives -90.
    return (float) Math.toDegrees(Math.atan2(-(target.f_82479_ - from.f_82479_), target.f_82481_ - from.f_82481_));
  }
}
