package com.alvidor.combat.swing;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Ориентированный (OBB) короб вдоль клинка.
 */
public final class BladeBox {

    /** Центр короба и три взаимно-ортонорм. оси (L — вдоль лезвия). */
    public final Vec3 center, axisLong, axisWide, axisThick;
    /** Полуразмеры короба: длина, ширина, толщина. */
    public final double halfLong, halfWide, halfThick;

    private BladeBox(Vec3 c, Vec3 aL, Vec3 aW, Vec3 aT,
                     double hL, double hW, double hT) {
        this.center = c;
        this.axisLong = aL;
        this.axisWide = aW;
        this.axisThick = aT;
        this.halfLong = hL;
        this.halfWide = hW;
        this.halfThick = hT;
    }

    /** Копии коробов с центром, сдвинутым на {@code by}; {@code null} остаются {@code null}. */
    static BladeBox[] shifted(BladeBox[] src, Vec3 by) {
        // The copies share the axis vectors and half-sizes with the source boxes.
        BladeBox[] out = new BladeBox[src.length];
        for (int i = 0; i < src.length; i++) {
            BladeBox b = src[i];
            out[i] = b != null
                    ? new BladeBox(b.center.m_82549_(by), b.axisLong, b.axisWide, b.axisThick,
                            b.halfLong, b.halfWide, b.halfThick)
                    : null;
        }
        return out;
    }

    /**
     * Короб вдоль отрезка {@code a→b} (мировые концы клинка) с размерами оружия.
     * {@code normal} — мировая нормаль плоскости взмаха: ось W = L×N, T = W×L.
     * Без нормали — произвольные поперечные оси и квадратное сечение по большему полуразмеру.
     */
    @Nullable
    public static BladeBox of(Vec3 a, Vec3 b, @Nullable Vec3 normal, ItemStack weapon) {
        Vec3 along = b.m_82546_(a);
        double len = along.m_82553_();
        // A segment shorter than 1e-4 gives no box.
        if (len < 1.0e-4) return null;
        Vec3 L = along.m_82490_(1.0 / len);
        double depth = WeaponHitboxes.halfWidth(weapon);
        double cap = WeaponHitboxes.halfThick(weapon);
        if (normal == null || normal.m_82556_() < 1.0e-8) {
            double r = Math.max(depth, cap);
            // The seed must not be near-parallel to L, or L×seed collapses. Up is used unless the
            // blade is within about 26° of vertical.
            Vec3 seed = Math.abs(L.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            Vec3 W = L.m_82537_(seed).m_82541_();
            return new BladeBox(a.m_82549_(b).m_82490_(0.5), L, W, L.m_82537_(W).m_82541_(),
                    len * 0.5, r, r);
        }
        // Here a normal parallel to the blade yields null, while the other overload falls back to
        // a seed axis.
        Vec3 W = L.m_82537_(normal);
        if (W.m_82556_() < 1.0e-8) return null;
        W = W.m_82541_();
        // T = (L×N)×L equals N minus its component along L. So thickness lies along the swing
        // normal and width lies across the blade within the swing plane.
        Vec3 T = W.m_82537_(L).m_82541_();
        return new BladeBox(a.m_82549_(b).m_82490_(0.5), L, W, T, len * 0.5, depth, cap);
    }

    /**
     * Короб вдоль отрезка {@code a→b} с заданными полуразмерами. Если нормаль
     * отсутствует или параллельна лезвию, берётся произвольная поперечная ось.
     */
    @Nullable
    public static BladeBox of(Vec3 a, Vec3 b, @Nullable Vec3 normal, double halfWd, double halfTh) {
        Vec3 along = b.m_82546_(a);
        double len = along.m_82553_();
        if (len < 1.0e-4) return null;
        Vec3 L = along.m_82490_(1.0 / len);
        Vec3 seed = normal;
        // Besides a missing normal, a normal parallel to the blade also switches to the seed axis.
        if (seed == null || seed.m_82556_() < 1.0e-8 || L.m_82537_(seed).m_82556_() < 1.0e-8) {
            seed = Math.abs(L.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        }
        Vec3 W = L.m_82537_(seed).m_82541_();
        return new BladeBox(a.m_82549_(b).m_82490_(0.5), L, W, W.m_82537_(L).m_82541_(),
                len * 0.5, halfWd, halfTh);
    }

    /** Короб по готовым осям/полуразмерам. */
    public static BladeBox oriented(Vec3 center, Vec3 axisL, Vec3 axisW, Vec3 axisT,
                                    double halfLong, double halfWd, double halfTh) {
        return new BladeBox(center, axisL, axisW, axisT, halfLong, halfWd, halfTh);
    }

    /** Те же полуразмеры с новым центром и осями. */
    public BladeBox inFrame(Vec3 worldCenter, Vec3 axisL, Vec3 axisW, Vec3 axisT) {
        return new BladeBox(worldCenter, axisL, axisW, axisT, halfLong, halfWide, halfThick);
    }

    /**
     * Попадает ли короб в AABB (SAT — Separating Axis Theorem, 15 осей).
     */
    public boolean hits(AABB t) {
        Vec3 tc = t.m_82399_();
        double dx = tc.f_82479_ - center.f_82479_, dy = tc.f_82480_ - center.f_82480_, dz = tc.f_82481_ - center.f_82481_;
        double ex = t.m_82362_() * 0.5, ey = t.m_82376_() * 0.5, ez = t.m_82385_() * 0.5;
        Vec3[] A = {axisLong, axisWide, axisThick};
        double[] h = {halfLong, halfWide, halfThick};
        for (int i = 0; i < 3; i++)
            if (separated(dx, dy, dz, A[i].f_82479_, A[i].f_82480_, A[i].f_82481_, A, h, ex, ey, ez)) return false;
        // The 15 SAT axes are the 3 box axes, the 3 world axes, and 9 cross products of box axes
        // with world axes.
        if (separated(dx, dy, dz, 1, 0, 0, A, h, ex, ey, ez)) return false;
        if (separated(dx, dy, dz, 0, 1, 0, A, h, ex, ey, ez)) return false;
        if (separated(dx, dy, dz, 0, 0, 1, A, h, ex, ey, ez)) return false;
        // These are the world axes crossed with each box axis. The sign of an axis does not matter
        // for separation.
        for (int i = 0; i < 3; i++) {
            Vec3 b = A[i];
            if (separated(dx, dy, dz, 0, -b.f_82481_, b.f_82480_, A, h, ex, ey, ez)) return false;
            if (separated(dx, dy, dz, b.f_82481_, 0, -b.f_82479_, A, h, ex, ey, ez)) return false;
            if (separated(dx, dy, dz, -b.f_82480_, b.f_82479_, 0, A, h, ex, ey, ez)) return false;
        }
        return true;
    }

    /** Есть ли по оси (x,y,z) разрыв между коробом и AABB (|d| > Ra + Rb). */
    private static boolean separated(double dx, double dy, double dz, double x, double y, double z, Vec3[] A,
                                     double[] h, double ex, double ey, double ez) {
        // Axes are not normalized. The distance and both radii scale by the same length, so the
        // comparison still holds.
        double l2 = x * x + y * y + z * z;
        if (l2 < 1.0e-10) return false;   // вырожденная ось (произведение параллельных осей)
        double t = Math.abs(dx * x + dy * y + dz * z);
        double rb = 0;
        for (int i = 0; i < 3; i++)
            rb += h[i] * Math.abs(A[i].f_82479_ * x + A[i].f_82480_ * y + A[i].f_82481_ * z);
        double ra = ex * Math.abs(x) + ey * Math.abs(y) + ez * Math.abs(z);
        return t > ra + rb;
    }

    /** Восемь мировых углов короба. */
    public Vec3[] corners() {
        Vec3 L = axisLong.m_82490_(halfLong), W = axisWide.m_82490_(halfWide), T = axisThick.m_82490_(halfThick);
        // Corners 0-3 lie on the -T face and 4-7 on the +T face. Each face runs -L-W, +L-W, +L+W,
        // -L+W, which is the order EDGES relies on.
        return new Vec3[]{
                center.m_82546_(L).m_82546_(W).m_82546_(T), center.m_82549_(L).m_82546_(W).m_82546_(T),
                center.m_82549_(L).m_82549_(W).m_82546_(T), center.m_82546_(L).m_82549_(W).m_82546_(T),
                center.m_82546_(L).m_82546_(W).m_82549_(T), center.m_82549_(L).m_82546_(W).m_82549_(T),
                center.m_82549_(L).m_82549_(W).m_82549_(T), center.m_82546_(L).m_82549_(W).m_82549_(T)};
    }

    /** Рёбра короба как пары индексов углов из {@link #corners}. */
    public static final int[][] EDGES = {
            {0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};


    /** Короб лезвия в момент {@code time}, обрезанный по ударному участку оружия. */
    @Nullable
    public static BladeBox sample(LivingEntity mob, AttackTrace trace, float time, ItemStack weapon, Vec3[] tmp) {
        trace.sampleWorld(mob, time, tmp);
        if (tmp[0] == null || tmp[1] == null) return null;
        float[] rng = WeaponHitboxes.segmentRange(weapon);
        Vec3 bladeDir = tmp[1].m_82546_(tmp[0]);
        // rng holds fractions of the stretched stern→tip vector. For example, {0.3, 1.0} covers
        // 30% out to the tip.
        Vec3 s = tmp[0].m_82549_(bladeDir.m_82490_(rng[0]));
        Vec3 e = tmp[0].m_82549_(bladeDir.m_82490_(rng[1]));
        return of(s, e, trace.sampleNormal(mob, time), weapon);
    }
}
