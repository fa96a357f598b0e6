package com.alvidor.network.track;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side playback of a remote {@link LivingEntity}'s movement.
 *
 * <p>Server-stamped keyframes are stored in a ring, and {@link #sample} plays them back a little
 * behind the newest arrival, at close to one tick per tick with a bounded rate deviation, re-seating
 * only when playback drifts too far from where it should be. Head yaw has its own ring.
 */
public final class RemoteMotion {
    /** Diagnostic opt-out ({@code -Dalvidor.vanillaLerp}): vanilla client lerp. */
    public static final boolean OFF = Boolean.getBoolean("alvidor.vanillaLerp");

    /**
     * Keyframe ring capacity. When full, add() overwrites the oldest. The head ring holds 4.
     */
    private static final int N = 16;
    private static final int HN = 4;
    /**
     * Jump thresholds in blocks squared: 8 blocks gives 64, and a teleport gives 9.
     */
    static final double SNAP_SQ = 8.0 * 8.0;
    /** Snap threshold used for teleport packets. */
    static final double TP_SNAP_SQ = 3.0 * 3.0;
    /**
     * Bounds on playback lag behind the newest keyframe, in ticks.
     */
    static final double MIN_DELAY = 1.25;
    static final double MAX_DELAY = 24.0;
    /** Max fractional playback speed-up while catching up. */
    static final double RATE = 0.06;
    /** Max fractional playback slow-down while falling back. */
    static final double SLOW = 0.15;
    /**
     * Playback more than 10 ticks off its wanted time is re-seated at once instead of paced.
     */
    static final double SNAP_LAG = 10.0;
    static final double MAX_MARGIN = 4.0;
    /**
     * Per tick. A full margin of 4 decays to 0 in about 1333 ticks.
     */
    static final double MARGIN_DECAY = 0.003;
    static final double START_MARGIN = 1.0;

    // sample ring (time-ordered)
    private final double[] t = new double[N];
    private final double[] px = new double[N], py = new double[N], pz = new double[N];
    private final float[] yr = new float[N], xr = new float[N];
    private final boolean[] gr = new boolean[N];
    private int n, newest = -1;

    // head-yaw ring — decoupled: a head turn never touches body time
    private final double[] ht = new double[HN];
    private final float[] hy = new float[HN];
    private int hn, hNewest = -1;

    /**
     * play stays NaN until sample() seats it. offset maps client ticks to server stamps, and dev
     * is its jitter.
     */
    private double play = Double.NaN, offset, dev;
    private double cadence = 3, gapMax = 3, margin;
    private int stepTick = Integer.MIN_VALUE;

    /** Sampled pose, consumed by {@link #step}. */
    public double x, y, z, shown = Double.NaN;
    public float yRot, xRot, headYaw;
    public boolean onGround, hasHead;

    public void push(double stamp, int now, double x, double y, double z, float yRot, float xRot, boolean teleport,
                     double cx, double cy, double cz, float cyr, float cxr, boolean cg) {
        // First keyframe: if the client pose is close, seed it one cadence earlier so playback
        // glides from where the entity stands.
        if (n == 0) {
            final double d = dist2(cx, cy, cz, x, y, z);
            reset();
            if (d <= (teleport ? TP_SNAP_SQ : SNAP_SQ)) {
                add(stamp - cadence, cx, cy, cz, cyr, cxr, cg);
            }
            add(stamp, x, y, z, yRot, xRot, cg);
            offset = stamp - now;
            dev = 0;
            margin = START_MARGIN;
            play = Double.NaN;
            return;
        }
        final int o = newest;

        // Patches never touch ground, the clock or the gauges.
        if (stamp <= t[o]) {
            // Same-tick correction or a reordered older packet: patch only, never time-travel.
            px[o] = x; py[o] = y; pz[o] = z; yr[o] = yRot; xr[o] = xRot;
            return;
        } else {
            final double d = dist2(px[o], py[o], pz[o], x, y, z);
            // Jumped too far in one keyframe: start over from this keyframe.
            if (d > (teleport ? TP_SNAP_SQ : SNAP_SQ)) {
                // Restart keeps the previous ground state. Unlike the first-keyframe path, dev and
                // margin carry over.
                final boolean g = gr[o];
                reset();
                add(stamp, x, y, z, yRot, xRot, g);
                offset = stamp - now;
                play = Double.NaN;
                return;
            }
        }

        final double gap = stamp - t[o];
        // With cadence 3 the limit is 9.5 ticks. A 12-tick gap adds a hold keyframe at stamp - 3,
        // and the gap is not folded into cadence.
        if (gap > cadence * 2.5 + 2) {
            // Long gap: hold the previous position until shortly before the new keyframe.
            add(stamp - Math.min(gap - 0.5, cadence), px[o], py[o], pz[o], yr[o], xr[o], gr[o]);
        } else {
            // Normal arrival: adapt the cadence and worst-gap gauges, and grow the margin if playback
            // had run past the previous keyframe.
            cadence += (gap - cadence) * .15;
            gapMax = Math.max(gapMax, gap);
            // NaN before the first sample, and then the comparison is false, so margin does not
            // grow.
            final double starved = play - t[o];
            if (starved > 0) {
                // Running 2 ticks past the keyframe adds 1.3 to margin, capped at 4.
                margin = Math.min(MAX_MARGIN, margin + starved * .6 + .1);
            }
        }
        // A new keyframe inherits the previous ground state; ground() patches it afterwards.
        add(stamp, x, y, z, yRot, xRot, gr[o]);
        // Feed the clock only on a genuine new keyframe (patch pushes returned above).
        clock(stamp, now);
    }

    /** Patch a view change into the newest body tick, or append it as a new one. */
    public void rotate(double stamp, int now, float yRot, float xRot) {
        if (n == 0) {
            return;
        }
        final int o = newest;
        if (stamp <= t[o]) {
            yr[o] = yRot; xr[o] = xRot; return;
        }
        add(stamp, px[o], py[o], pz[o], yRot, xRot, gr[o]);
        clock(stamp, now);
    }

    /** Patch the newest body tick's ground state. */
    public void ground(boolean g) {
        if (n > 0) {
            gr[newest] = g;
        }
    }

    public void head(double stamp, float yaw) {
        if (hn > 0 && stamp <= ht[hNewest]) {
            hy[hNewest] = yaw; return;
        }
        // The head ring is independent of the body ring and holds only the last 4 yaws.
        hNewest = (hNewest + 1) % HN;
        ht[hNewest] = stamp; hy[hNewest] = yaw;
        if (hn < HN) {
            hn++;
        }
    }

    /** Smooth the server-tick offset and its jitter estimate from this keyframe's residual. */
    private void clock(double stamp, int now) {
        // Exponential smoothing with factor 0.1 for both the offset and its jitter.
        final double r = stamp - now - offset;
        offset += r * .1;
        dev += (Math.abs(r) - dev) * .1;
    }

    public boolean empty() {
        return n == 0;
    }

    public void reset() {
        // Clears only the rings and step tick. offset, dev, cadence, gapMax, margin and play are
        // left as they are.
        n = 0; newest = -1; hn = 0; hNewest = -1; stepTick = Integer.MIN_VALUE;
    }

    /** Playback lag behind the newest arrival: cadence/worst-gap floor plus jitter and margin,
     *  clamped to [MIN_DELAY, MAX_DELAY]. */
    double delay() {
        // With cadence 3, gapMax 3, dev 0 and margin 1: max(3.8, 3.25) + 1 = 4.8 ticks.
        return Math.max(MIN_DELAY, Math.min(MAX_DELAY, Math.max(cadence * 1.1 + .5, gapMax + .25) + dev * 1.5 + margin));
    }

    /** Advance playback to {@code now} and sample the pose. Returns true whenever any keyframe exists,
     *  so the pose holds between keyframes. */
    public boolean sample(int now) {
        if (n == 0) {
            return false;
        }
        if (stepTick == now) {
            return true;                                       // same tick, pose already sampled
        }
        // The first call counts as one tick. A backward tick gives 0, and a long stall counts at
        // most 20.
        final int dt = stepTick == Integer.MIN_VALUE ? 1 : Math.max(0, Math.min(20, now - stepTick));
        stepTick = now;
        // The worst-gap gauge decays 0.02 per tick but never below cadence.
        gapMax = Math.max(cadence, gapMax - .02 * dt);
        margin = Math.max(0, margin - MARGIN_DECAY * dt);
        final double want = now + offset - delay();
        // Re-seat on start or when too far off; otherwise pace toward the wanted playback time.
        if (Double.isNaN(play) || Math.abs(want - play) > SNAP_LAG) {
            play = want;
        } else {
            final double lead = want - (play + dt);
            // A lead of 2 gives +0.1, capped to 1.06 ticks per tick. A lead of -5 gives -0.25,
            // capped to 0.85.
            play += dt * (1 + Math.max(-SLOW, Math.min(RATE, lead * .05)));
        }

        final int oldest = (newest - n + 1 + N) % N;
        // No extrapolation: before the oldest keyframe the pose holds at the oldest, and past the
        // newest it holds at the newest.
        final double s = Math.max(t[oldest], Math.min(t[newest], play));
        shown = s;
        // If no later keyframe is found, both ends stay at newest and the pose is the newest
        // keyframe.
        int a = newest, b = newest;
        for (int k = 0, i = oldest, j; k < n - 1; k++, i = j) {
            j = (i + 1) % N;
            if (s <= t[j]) {
                a = i; b = j; break;
            }
        }
        final double span = t[b] - t[a];
        // Coincident stamps take the later keyframe outright.
        final double f = span > 1e-9 ? (s - t[a]) / span : 1;
        x = px[a] + (px[b] - px[a]) * f;
        y = py[a] + (py[b] - py[a]) * f;
        z = pz[a] + (pz[b] - pz[a]) * f;
        // wrap makes yaw turn the short way: 170 to -170 moves +20, not -340.
        yRot = yr[a] + wrap(yr[b] - yr[a]) * (float) f;
        xRot = xr[a] + (xr[b] - xr[a]) * (float) f;
        // Between two keyframes, grounded only if both are grounded.
        onGround = a == b || f >= 1 ? gr[b] : gr[a] && gr[b];
        hasHead = hn > 0;
        if (hasHead) {
            headYaw = sampleHead(s);
        }
        return true;
    }

    private float sampleHead(double s) {
        final int oldest = (hNewest - hn + 1 + HN) % HN;
        // Before the oldest head sample, or with only one, the yaw holds without interpolation.
        if (s <= ht[oldest] || hn == 1) {
            return hy[s <= ht[oldest] ? oldest : hNewest];
        }
        int a = hNewest, b = hNewest;
        for (int k = 0, i = oldest, j; k < hn - 1; k++, i = j) {
            j = (i + 1) % HN;
            if (s <= ht[j]) {
                a = i; b = j; break;
            }
        }
        final double span = ht[b] - ht[a];
        final float hf = span > 1e-9 ? (float) ((s - ht[a]) / span) : 1;
        return hy[a] + wrap(hy[b] - hy[a]) * hf;
    }

    private void add(double stamp, double x, double y, double z, float yRot, float xRot, boolean g) {
        newest = (newest + 1) % N;
        t[newest] = stamp; px[newest] = x; py[newest] = y; pz[newest] = z;
        yr[newest] = yRot; xr[newest] = xRot; gr[newest] = g;
        if (n < N) {
            n++;
        }
    }

    private static double dist2(double ax, double ay, double az, double bx, double by, double bz) {
        final double dx = ax - bx, dy = ay - by, dz = az - bz;
        return dx * dx + dy * dy + dz * dz;
    }

    private static float wrap(float deg) {
        // % keeps the sign, so two corrections bring the result into [-180, 180).
        float d = deg % 360;
        if (d >= 180) {
            d -= 360;
        }
        if (d < -180) {
            d += 360;
        }
        return d;
    }

    /** True for a client-side, non-locally-controlled, non-riding entity (and not a local player). */
    public static boolean managed(LivingEntity e) {
        return !OFF && e.m_9236_().m_5776_() && !e.m_6109_() && !e.m_20159_()
                && (!(e instanceof Player p) || !p.m_7578_());
    }

    /** The remote-motion sampler for {@code e}, or null if it isn't managed. */
    public static RemoteMotion of(Entity e) {
        return e instanceof LivingEntity le && e instanceof Holder h && managed(le) ? h.alvidor$motion() : null;
    }

    /** The server tick currently shown for {@code e}, or NaN if it has no remote motion. */
    public static double shownTick(Entity e) {
        RemoteMotion m = of(e);
        return m != null && !m.empty() ? m.shown : Double.NaN;
    }

    /** Remote-entity hooks. */
    public interface Holder {
        RemoteMotion alvidor$motion();

        /** Advance this remote's body one step. */
        void alvidor$stepMotion();
    }

    /** Sample {@code e}'s remote pose and write position, rotation, ground state and head yaw onto it.
     *  Resets the sampler if the entity is no longer managed. True if a pose was applied. */
    public static boolean step(LivingEntity e, RemoteMotion m) {
        if (m.empty()) {
            return false;
        }
        // Dropping the keyframes stops stale motion from replaying if the entity becomes managed
        // again.
        if (!managed(e)) {
            m.reset();
            return false;
        }
        if (!m.sample(e.f_19797_)) {
            return false;
        }
        e.m_6034_(m.x, m.y, m.z);
        e.m_146922_(m.yRot);
        e.m_146926_(m.xRot);
        e.m_6853_(m.onGround);
        if (m.hasHead) {
            e.f_20885_ = m.headYaw;                             // head yaw
        }
        return true;
    }
}
