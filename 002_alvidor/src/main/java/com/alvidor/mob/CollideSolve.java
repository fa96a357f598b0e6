package com.alvidor.mob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Своё разрешение столкновений при ходьбе: вектор движения
 * урезается формами, собранными в {@link Scratch}.
 */
public final class CollideSolve {
    private CollideSolve() {}

    /** Порог «не двигается» / «почти коснулся», блоки. */
    private static final double EPS = 1.0E-7;

    /** Набор клеток и форм, против которых решается движение. */
    public static final class Scratch {
        /** Координаты клеток, пары по индексу. */
        public int[] cx = new int[64];

        public int[] cy = new int[64];
        public int[] cz = new int[64];

        /** Форма клетки; {@code null} = полный куб. */
        public VoxelShape[] shape = new VoxelShape[64];

        public int n;

        public final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        /** Формы без клетки; проверяются раньше клеточных. */
        public final List<VoxelShape> leftover = new ArrayList<>();

        /** {@link #range} заполняет на каждый AABB. */
        public int x0, x1, y0, y1, z0, z1;

        public void add(int x, int y, int z, VoxelShape s) {
            // Capacity doubles when full, and all four arrays grow together so index i keeps
            // naming the same cell. They start at 64, so n * 2 is never 0.
            if (n == cx.length) {
                int m = n * 2;
                cx = Arrays.copyOf(cx, m);
                cy = Arrays.copyOf(cy, m);
                cz = Arrays.copyOf(cz, m);
                shape = Arrays.copyOf(shape, m);
            }
            cx[n] = x;
            cy[n] = y;
            cz[n] = z;
            shape[n] = s;
            n++;
        }

        /** Сброс клеток; {@link #leftover} не трогается. */
        public void clear() {
            // Shape slots are nulled so dropped shapes are not held. The stale coordinates stay,
            // but every read is bounded by n.
            Arrays.fill(shape, 0, n, null);
            n = 0;
        }

        /** Окно клеток под AABB с запасом EPS и ещё одной клеткой с каждой стороны. */
        public void range(AABB box) {
            // Example: minX 2.3 gives floor(2.2999999) - 1 = 1, and maxX 2.9 gives
            // floor(2.9000001) + 1 = 3, so the window is cells 1..3, both ends inclusive.
            x0 = Mth.m_14107_(box.f_82288_ - EPS) - 1;
            x1 = Mth.m_14107_(box.f_82291_ + EPS) + 1;
            y0 = Mth.m_14107_(box.f_82289_ - EPS) - 1;
            y1 = Mth.m_14107_(box.f_82292_ + EPS) + 1;
            z0 = Mth.m_14107_(box.f_82290_ - EPS) - 1;
            z1 = Mth.m_14107_(box.f_82293_ + EPS) + 1;
        }
    }

    /**
     * Counts how many of the three flags are set, from 0 to 3.
     */
    public static int edgeType(boolean edgeX, boolean edgeY, boolean edgeZ) {
        return (edgeX ? 1 : 0) + (edgeY ? 1 : 0) + (edgeZ ? 1 : 0);
    }

    /**
     * Прогнать вектор через поле: сначала ось Y, затем из X и Z
     * первой та, где смещение больше.
     */
    public static Vec3 solve(Scratch s, Vec3 move, AABB box) {
        // With nothing to collide against, the same move instance is returned.
        if (s.n == 0 && s.leftover.isEmpty()) return move;
        double dx = move.f_82479_;
        double dy = move.f_82480_;
        double dz = move.f_82481_;
        AABB b = box;
        // Y is solved first. The box is moved by the clipped dy only, so X and Z are tested at the
        // new height.
        if (dy != 0.0) {
            dy = collide(s, Direction.Axis.Y, b, dy);
            if (dy != 0.0) b = b.m_82386_(0.0, dy, 0.0);
        }
        // On a tie X goes first. Example: dx 0.3 and dz -0.5 put Z first.
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0.0) {
            dz = collide(s, Direction.Axis.Z, b, dz);
            if (dz != 0.0) b = b.m_82386_(0.0, 0.0, dz);
        }
        if (dx != 0.0) {
            dx = collide(s, Direction.Axis.X, b, dx);
            // The box is shifted by dx only when Z still follows. When Z already ran, nothing uses
            // the box after X.
            if (!zFirst && dx != 0.0) b = b.m_82386_(dx, 0.0, 0.0);
        }
        if (!zFirst && dz != 0.0) dz = collide(s, Direction.Axis.Z, b, dz);
        return new Vec3(dx, dy, dz);
    }

    private static double collide(Scratch s, Direction.Axis axis, AABB b, double d) {
        int n = s.leftover.size();
        for (int i = 0; i < n; i++) {
            // Once the remaining move drops below EPS, the result is exactly 0 and later shapes
            // are skipped.
            if (Math.abs(d) < EPS) return 0.0;
            d = s.leftover.get(i).m_83259_(axis, b, d);
        }
        for (int i = 0; i < s.n; i++) {
            if (Math.abs(d) < EPS) return 0.0;
            VoxelShape sh = s.shape[i];
            // A null shape is treated as a full cube and solved by cube() without a VoxelShape.
            d = sh != null
                    ? sh.m_83259_(axis, b, d)
                    : cube(axis, b, s.cx[i], s.cy[i], s.cz[i], d);
        }
        return d;
    }

    /** Сдвиг {@code d} вдоль оси, урезанный полным кубом в клетке (x, y, z). */
    public static double cube(Direction.Axis axis, AABB b, int x, int y, int z, double d) {
        if (Math.abs(d) < EPS) return 0.0;
        double lo, hi;
        int c;
        switch (axis) {
            case Y -> {
                // The box must overlap the cell on the two other axes, otherwise d is returned
                // unchanged.
                if (!over(b.f_82288_, b.f_82291_, x) || !over(b.f_82290_, b.f_82293_, z)) return d;
                lo = b.f_82289_;
                hi = b.f_82292_;
                c = y;
            }
            case Z -> {
                if (!over(b.f_82288_, b.f_82291_, x) || !over(b.f_82289_, b.f_82292_, y)) return d;
                lo = b.f_82290_;
                hi = b.f_82293_;
                c = z;
            }
            default -> {
                if (!over(b.f_82289_, b.f_82292_, y) || !over(b.f_82290_, b.f_82293_, z)) return d;
                lo = b.f_82288_;
                hi = b.f_82291_;
                c = x;
            }
        }
        if (d > 0.0) {
            // For a positive move, the cell's near face c must lie at or past the box's far side
            // hi, within EPS. Example: hi 1.8, c 3, d 2.0 gives d2 1.2, so d becomes 1.2.
            if (hi - EPS < c) {
                double d2 = c - hi;
                if (d2 >= -EPS) d = Math.min(d, d2);
            }
        } else if (lo + EPS >= c + 1) {
            double d2 = c + 1 - lo;
            if (d2 <= EPS) d = Math.max(d, d2);
        }
        return d;
    }

    private static boolean over(double min, double max, int c) {
        // The overlap is shrunk by EPS so that merely touching a face does not count. Example: min
        // 2.0, max 3.0 against c 3 gives false.
        return min + EPS < c + 1 && max - EPS >= c;
    }

    /**
     * Клетка с центром, ближайшим к точке; при равенстве побеждает
     * большая по (y, z, x). {@code -1}, если клеток нет.
     */
    public static int pickSupport(Scratch s, double px, double py, double pz) {
        // If the scratch has no cells, the result is -1. Distances are squared, which does not
        // change the order.
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < s.n; i++) {
            double ddx = s.cx[i] + 0.5 - px;
            double ddy = s.cy[i] + 0.5 - py;
            double ddz = s.cz[i] + 0.5 - pz;
            double d = ddx * ddx + ddy * ddy + ddz * ddz;
            // On equal distance the later cell wins only if compare ranks it higher: y first, then
            // z, then x.
            if (d < bestD || (d == bestD && (best < 0 || compare(s.cx[best], s.cy[best], s.cz[best], s.cx[i], s.cy[i], s.cz[i]) < 0))) {
                best = i;
                bestD = d;
            }
        }
        return best;
    }

    private static int compare(int ax, int ay, int az, int bx, int by, int bz) {
        if (ay != by) return ay - by;
        if (az != bz) return az - bz;
        return ax - bx;
    }
}
