package com.alvidor.combat.limb;

import com.alvidor.combat.swing.AttackMove;
import com.alvidor.combat.swing.BladeBox;
import com.alvidor.combat.swing.SwingRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side hit zones derived from {@link BodyRig}: per-zone world AABBs and
 * the zone tests used for targeting.
 *
 * <p>Zones are oriented boxes; the AABB here is the enclosing axis-aligned
 * envelope, slightly padded.
 */
public final class BodyZones {
    /**
     * Static helpers only; never instantiated.
     */
    private BodyZones() {}

    /** Padding applied to zone boxes in the bounds and blade-frame tests. */
    private static final double TOLERANCE = 0.06;

    /** Per-victim rig cache, keyed by the victim's entity id, valid within a
     *  single game tick. */
    private record Cached(long tick, List<BodyRig.Box> boxes) {}
    /**
     * Keyed by entity id only. An entry is reused only while its stored tick equals the current
     * one.
     */
    private static final Map<Integer, Cached> CACHE = new HashMap<>();

    /** True if the server rig yields no zones for this entity. */
    public static boolean serverBoxesEmpty(LivingEntity e) {
        return serverBoxes(e).isEmpty();
    }

    private static List<BodyRig.Box> serverBoxes(LivingEntity e) {
        // Any change in this value recomputes the rig, so each zone query in one tick sees the
        // same pose.
        long now = e.m_9236_().m_46467_();
        Cached c = CACHE.get(e.m_19879_());
        // The cached list itself is returned, so a caller that changed it would change what later
        // calls in the same tick see.
        if (c != null && c.tick() == now) return c.boxes();
        // Pose the rig at the entity's active move and its current tick.
        float[] tk = new float[1];
        AttackMove move = SwingRegistry.get(e.m_9236_()).activeMove(e, tk);
        List<BodyRig.Box> b = BodyRig.boxes(e, move, tk[0]);
        // Bound the map: clear it once it grows past 512 entries.
        if (CACHE.size() > 512) CACHE.clear();
        // Stored after the clear so the current result always survives it.
        CACHE.put(e.m_19879_(), new Cached(now, b));
        return b;
    }

    // ── per-part bounds ────────────────────────────────────────────────────

    /** One enclosing world-space AABB per body part, padded like the
     *  collision boxes. */
    public static List<java.util.Map.Entry<LimbType, AABB>> partBounds(LivingEntity e) {
        return bounds(serverBoxes(e));
    }

    /** Variant of {@link #partBounds} posed at an explicit move and tick. */
    public static List<java.util.Map.Entry<LimbType, AABB>> partBounds(
            LivingEntity e, @Nullable AttackMove move, float tick) {
        // Bypasses the cache, so an explicit pose never overwrites the cached server pose.
        return bounds(BodyRig.boxes(e, move, tick));
    }

    private static List<java.util.Map.Entry<LimbType, AABB>> bounds(List<BodyRig.Box> boxes) {
        List<java.util.Map.Entry<LimbType, AABB>> out = new ArrayList<>(boxes.size());
        for (BodyRig.Box z : boxes) {
            Vec3[] cs = corners(z);
            // Min and max start at the first corner, so an empty corner array is never read past.
            double x0 = cs[0].f_82479_, y0 = cs[0].f_82480_, z0 = cs[0].f_82481_, x1 = x0, y1 = y0, z1 = z0;
            for (Vec3 c : cs) {
                x0 = Math.min(x0, c.f_82479_); y0 = Math.min(y0, c.f_82480_); z0 = Math.min(z0, c.f_82481_);
                x1 = Math.max(x1, c.f_82479_); y1 = Math.max(y1, c.f_82480_); z1 = Math.max(z1, c.f_82481_);
            }
            // Padded by TOLERANCE on every side: a 0.40-wide extent becomes 0.52.
            out.add(java.util.Map.entry(z.limb(),
                    new AABB(x0, y0, z0, x1, y1, z1).m_82400_(TOLERANCE)));
        }
        return out;
    }

    // ── blade-frame box ↔ zone box (the shared targeting hit test) ─────────

    /** Blade box re-expressed relative to one body zone, so the inflated zone
     *  is an axis-aligned box regardless of body tilt. */
    private static BladeBox inBox(BladeBox b, BodyRig.Box z) {
        // Offset from the zone centre, projected onto the zone's three axes, gives the blade
        // centre in the zone's frame.
        Vec3 d = b.center.m_82546_(z.c());
        return b.inFrame(new Vec3(d.m_82526_(z.ax()), d.m_82526_(z.ay()), d.m_82526_(z.az())),
                dir(b.axisLong, z), dir(b.axisWide, z), dir(b.axisThick, z));
    }

    /**
     * Only projects the direction and adds no offset, so it suits axes but not points.
     */
    private static Vec3 dir(Vec3 v, BodyRig.Box z) {
        return new Vec3(v.m_82526_(z.ax()), v.m_82526_(z.ay()), v.m_82526_(z.az()));
    }

    /**
     * In the zone frame the zone sits at the origin. With hx 0.2 and tol 0.06, x spans -0.26 to
     * 0.26.
     */
    private static AABB box(BodyRig.Box z, double tol) {
        return new AABB(-z.hx() - tol, -z.hy() - tol, -z.hz() - tol,
                z.hx() + tol, z.hy() + tol, z.hz() + tol);
    }

    /**
     * Zone struck by a sweep: the sweep's blade boxes are tested in order
     * against every padded zone box, and the first blade box that hits any zone
     * decides the result.
     */
    public static @Nullable LimbType hitBy(LivingEntity victim, BladeBox[] sweep) {
        List<BodyRig.Box> zones = serverBoxes(victim);
        if (zones.isEmpty()) return null;
        // Sweep order matters: the first blade box that hits any zone returns, even if a later one
        // would be closer. Null slots are skipped.
        for (BladeBox b : sweep) {
            if (b == null) continue;
            // Among the zones this blade box hits, pick the one whose center
            // lies closest to the blade's long-axis segment.
            LimbType best = null;
            double bestD = Double.MAX_VALUE;
            for (BodyRig.Box z : zones) {
                if (!inBox(b, z).hits(box(z, TOLERANCE))) continue;
                // Distance from the zone centre to the blade's long axis, clamped to the blade's
                // length.
                double d = distToSegment(z.c(), b.center, b.axisLong, b.halfLong);
                // Strict less-than: on a tie the zone earlier in the rig list wins.
                if (d < bestD) { bestD = d; best = z.limb(); }
            }
            if (best != null) return best;
        }
        return null;
    }

    /** Zone whose rotated box contains a point, else the zone with the nearest
     *  surface. Returns null only when there are no zones. */
    public static @Nullable LimbType atPoint(LivingEntity victim, Vec3 p) {
        List<BodyRig.Box> zones = serverBoxes(victim);
        LimbType best = null;
        double bestD = Double.MAX_VALUE;
        for (BodyRig.Box z : zones) {
            // Distance from the point to the rotated box's surface (0 inside),
            // so a hit inside any zone resolves to that zone.
            Vec3 d = p.m_82546_(z.c());
            // Each q is how far the point lies outside the box along one axis, or 0 when within
            // the half-extent.
            double qx = Math.max(0, Math.abs(d.m_82526_(z.ax())) - z.hx());
            double qy = Math.max(0, Math.abs(d.m_82526_(z.ay())) - z.hy());
            double qz = Math.max(0, Math.abs(d.m_82526_(z.az())) - z.hz());
            double dd = qx * qx + qy * qy + qz * qz;
            // Squared distances are enough to compare. On equal distances, such as two zones both
            // containing the point, the earlier zone wins.
            if (dd < bestD) { bestD = dd; best = z.limb(); }
        }
        return best;
    }

    private static double distToSegment(Vec3 p, Vec3 c, Vec3 axis, double half) {
        // The projection is clamped to ±half. With half 0.5 and a projection of 0.8, the nearest
        // point is the segment end at 0.5.
        double t = Math.max(-half, Math.min(half, p.m_82546_(c).m_82526_(axis)));
        return p.m_82554_(c.m_82549_(axis.m_82490_(t)));
    }

    /** The 8 world-space corners of each zone box, posed at a move and tick. */
    public static List<java.util.Map.Entry<LimbType, Vec3[]>> worldCorners(
            LivingEntity e, @Nullable AttackMove move, float tick) {
        List<java.util.Map.Entry<LimbType, Vec3[]>> out = new ArrayList<>();
        for (BodyRig.Box z : BodyRig.boxes(e, move, tick)) {
            out.add(java.util.Map.entry(z.limb(), corners(z)));
        }
        return out;
    }

    /** The 8 world-space corners of each zone box of the server rig. */
    public static List<java.util.Map.Entry<LimbType, Vec3[]>> worldCorners(LivingEntity e) {
        List<java.util.Map.Entry<LimbType, Vec3[]>> out = new ArrayList<>();
        for (BodyRig.Box z : serverBoxes(e)) {
            out.add(java.util.Map.entry(z.limb(), corners(z)));
        }
        return out;
    }

    private static Vec3[] corners(BodyRig.Box z) {
        Vec3[] cs = new Vec3[8];
        // Bits of k pick the sign per axis: bit 0 for x, bit 1 for y, bit 2 for z. k=0 is all
        // negative, k=7 all positive and k=5 is +x, -y, +z.
        for (int k = 0; k < 8; k++) {
            cs[k] = z.c()
                    .m_82549_(z.ax().m_82490_((k & 1) == 0 ? -z.hx() : z.hx()))
                    .m_82549_(z.ay().m_82490_((k & 2) == 0 ? -z.hy() : z.hy()))
                    .m_82549_(z.az().m_82490_((k & 4) == 0 ? -z.hz() : z.hz()));
        }
        return cs;
    }

    // ── aim override: next strike on this victim hits here ─────────────────

    private static int aimVictim = -1;
    /**
     * Only one pending aim exists at a time. Aiming at a second victim replaces the first.
     */
    private static @Nullable LimbType aimLimb;

    /** Sets the part the next strike on this victim hits; null clears it. */
    public static void aimNext(LivingEntity victim, @Nullable LimbType limb) {
        // A null limb stores -1, which no takeAim call will match.
        aimVictim = limb == null ? -1 : victim.m_19879_();
        aimLimb = limb;
    }

    /** The pending aim for this victim, or null. Consumes the aim. */
    public static @Nullable LimbType takeAim(LivingEntity victim) {
        // A call for a different victim returns null and leaves the pending aim in place.
        if (aimVictim != victim.m_19879_()) return null;
        LimbType l = aimLimb;
        aimVictim = -1;
        aimLimb = null;
        return l;
    }
}
