package com.alvidor.combat.swing;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Ориентированный бокс клинка. Рамка:
 * <p>{@code axisLong} — вдоль клинка (гард→кончик);
 * <p>{@code axisWide}  — ширина в плоскости клинка;
 * <p>{@code axisThick} — толщина поперёк плоскости клинка.
 * <p>Полуоси ширины и толщины — из {@link WeaponHitboxes}.
 */
public final class BladeBox {
    public final Vec3 center;
    public final Vec3 axisLong, axisWide, axisThick;
    public final double halfLong, halfWide, halfThick;

    private static final double MAX_SPAN = 2.0;

    private BladeBox(Vec3 center, Vec3 l, Vec3 w, Vec3 n, double hl, double hw, double hn) {
        this.center = center; this.axisLong = l; this.axisWide = w; this.axisThick = n;
        this.halfLong = hl; this.halfWide = hw; this.halfThick = hn;
    }

    /** Бокс по отрезку гард→кончик и нормали плоскости клинка; без нормали — квадратное
     *  сечение. {@code null} при вырожденном отрезке или нормали вдоль клинка. */
    public static @Nullable BladeBox of(Vec3 guard, Vec3 tip,
                                       @Nullable Vec3 bladeNormal, ItemStack weapon) {
        Vec3 along = tip.m_82546_(guard);
        double len = along.m_82553_();
        // Below 1e-4 blocks the direction cannot be normalised.
        if (len < 1e-4) return null;
        Vec3 l = along.m_82490_(1.0 / len);
        double hw = WeaponHitboxes.halfWidth(weapon);
        double hn = WeaponHitboxes.halfThick(weapon);
        Vec3 n = bladeNormal;
        // A null or near-zero normal falls through to the square section.
        if (n != null && !(n.m_82556_() < 1e-8)) {
            // l × n lies in the blade plane, across the blade. Rebuilding the normal as w × l
            // keeps the three axes orthonormal even if the given normal is not quite perpendicular
            // to l.
            Vec3 w = l.m_82537_(n);          // ширина — поперёк нормали в плоскости клинка
            if (w.m_82556_() < 1e-8) return null;   // нормаль вдоль клинка
            w = w.m_82541_();
            Vec3 nn = w.m_82537_(l).m_82541_();
            return new BladeBox(guard.m_82549_(tip).m_82490_(0.5), l, w, nn, len * 0.5, hw, hn);
        }
        // Нет валидной нормали — произвольная рамка вокруг клинка с равными полуосями.
        double r = Math.max(hw, hn);
        // Up is swapped for x when the blade is within about 26 degrees of vertical, so the cross
        // product never nears zero.
        Vec3 any = Math.abs(l.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 w = l.m_82537_(any).m_82541_();
        return new BladeBox(guard.m_82549_(tip).m_82490_(0.5), l, w, l.m_82537_(w).m_82541_(),
                len * 0.5, r, r);
    }

    /**
     * Пересечение с AABB цели: проверка перекрытия проекций на три оси бокса.
     */
    public boolean hits(AABB target) {
        Vec3 c = target.m_82399_();
        Vec3 d = c.m_82546_(center);
        double ex = target.m_82362_() * 0.5, ey = target.m_82376_() * 0.5,
               ez = target.m_82385_() * 0.5;
        return overlap(d, axisLong, halfLong, ex, ey, ez)
            && overlap(d, axisWide, halfWide, ex, ey, ez)
            && overlap(d, axisThick, halfThick, ex, ey, ez);
    }

    private static boolean overlap(Vec3 d, Vec3 axis, double half,
                                   double ex, double ey, double ez) {
        // The projected target half-extents plus this box's half-size must cover the centre
        // distance on the axis, or the shapes are apart.
        double dist = Math.abs(d.m_82526_(axis));
        double reach = half
                + Math.abs(axis.f_82479_) * ex
                + Math.abs(axis.f_82480_) * ey
                + Math.abs(axis.f_82481_) * ez;
        return dist <= reach;
    }

    /**
     * Расширяет полуоси, сохраняя оси, чтобы бокс охватил соседний шаг свипа. Если центры
     * дальше 2 блоков, бокс не меняется.
     */
    public BladeBox spanTo(@Nullable BladeBox other) {
        if (other == null) return this;
        Vec3 d = other.center.m_82546_(center);
        // Squared distance: 4.0 means 2 blocks between centres.
        if (d.m_82556_() > 4.0) return this;
        // The axes stay those of this box. Each half-extent grows to the other box's extent on
        // that axis plus the centre offset, and never shrinks.
        return new BladeBox(center, axisLong, axisWide, axisThick,
                Math.max(halfLong,  extentOn(other, axisLong)  + Math.abs(d.m_82526_(axisLong))),
                Math.max(halfWide,  extentOn(other, axisWide)  + Math.abs(d.m_82526_(axisWide))),
                Math.max(halfThick, extentOn(other, axisThick) + Math.abs(d.m_82526_(axisThick))));
    }

    /** Полуэкстент бокса b по оси axis от его центра. */
    private static double extentOn(BladeBox b, Vec3 axis) {
        return Math.abs(b.axisLong.m_82526_(axis))  * b.halfLong
             + Math.abs(b.axisWide.m_82526_(axis))  * b.halfWide
             + Math.abs(b.axisThick.m_82526_(axis)) * b.halfThick;
    }

    /** 8 вершин бокса. */
    public Vec3[] corners() {
        Vec3 l = axisLong.m_82490_(halfLong), w = axisWide.m_82490_(halfWide),
             n = axisThick.m_82490_(halfThick);
        // Vertices 0–3 form the face at -n and 4–7 the face at +n, each going around in the same
        // order. EDGES depends on this order.
        return new Vec3[]{
                center.m_82546_(l).m_82546_(w).m_82546_(n), center.m_82549_(l).m_82546_(w).m_82546_(n),
                center.m_82549_(l).m_82549_(w).m_82546_(n), center.m_82546_(l).m_82549_(w).m_82546_(n),
                center.m_82546_(l).m_82546_(w).m_82549_(n), center.m_82549_(l).m_82546_(w).m_82549_(n),
                center.m_82549_(l).m_82549_(w).m_82549_(n), center.m_82546_(l).m_82549_(w).m_82549_(n), };
    }

    /** 12 рёбер по индексам вершин {@link #corners()}. */
    public static final int[][] EDGES = {
            {0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4},
            {0, 4}, {1, 5}, {2, 6}, {3, 7},
    };

    /**
     * Бокс клинка в момент t: отрезок траектории, обрезанный по
     * {@link WeaponHitboxes#segmentRange}, и нормаль плоскости клинка из траектории.
     */
    public static @Nullable BladeBox sample(LivingEntity e, AttackTrace trace, float t,
                                            ItemStack weapon, Vec3[] scratch) {
        trace.sampleWorld(e, t, scratch);
        if (scratch[0] == null || scratch[1] == null) return null;
        float[] range = WeaponHitboxes.segmentRange(weapon);
        Vec3 dir = scratch[1].m_82546_(scratch[0]);
        // range holds fractions of the hilt-to-tip segment, with 0 at the hilt end and 1 at the
        // tip. The hilt end already includes the backward extension.
        Vec3 a = scratch[0].m_82549_(dir.m_82490_(range[0]));
        Vec3 b = scratch[0].m_82549_(dir.m_82490_(range[1]));
        return of(a, b, trace.sampleNormal(e, t), weapon);
    }
}
