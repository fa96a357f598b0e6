package com.alvidor.alife.agent;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;

/**
 * Движение по ломаному маршруту (полилинии) с собственным множителем скорости
 * на каждом сегменте.
 */
public final class March {

    /** Базовый ход, блоков в тик. */
    public static final double SPEED = 0.12;
    /** Множитель хода в медленном режиме. */
    public static final double SLOW_MULT = 0.4;

    /** Нижняя граница mult: движение не останавливается полностью. */
    private static final double MIN_MULT = 0.05;
    /**
     * Tolerance in advance: if the tick budget ends within EPS of a segment's end, the segment
     * counts as finished, so rounding error cannot leave the position a hair short of a vertex.
     */
    private static final double EPS = 1e-6;

    private final double[] xs, zs, mult; // mult[i] для сегмента i, не меньше MIN_MULT
    private int seg;                     // индекс сегмента
    private double along;                // пройдено блоков в сегменте

    public March(double[] xs, double[] zs) {
        this(xs, zs, null);
    }

    public March(double[] xs, double[] zs, @Nullable double[] mult) {
        if (xs.length != zs.length || xs.length == 0) {
            throw new IllegalArgumentException("пустой маршрут");
        }
        this.xs = xs.clone();
        this.zs = zs.clone();
        // A single-point route gets no segments, so it counts as arrived from the start and
        // steps() is 0.
        this.mult = new double[Math.max(0, xs.length - 1)];
        for (int i = 0; i < this.mult.length; i++) {
            // A null or short mult array gives 1.0 for the missing segments, and smaller values
            // are raised to MIN_MULT.
            this.mult[i] = mult == null || i >= mult.length
                    ? 1.0 : Math.max(MIN_MULT, mult[i]);
        }
    }

    /** Прямой маршрут из одного сегмента. */
    public static March straight(double x0, double z0, double x1, double z1) {
        return new March(new double[]{x0, x1}, new double[]{z0, z1});
    }

    /**
     * @param slow медленный режим (множитель {@link #SLOW_MULT}). Скорость берётся заново
     *             каждый вызов, смена режима не меняет состояния.
     * @return {@code true}, если конец маршрута достигнут
     */
    public boolean advance(long ticks, boolean slow) {
        // Zero or negative ticks move nothing and only report arrival.
        if (ticks <= 0) return arrived();
        double base = SPEED * (slow ? SLOW_MULT : 1.0);
        double left = ticks;
        while (left > 0 && seg < xs.length - 1) {
            double v = base * mult[seg];       // блоков в тик на этом сегменте
            double len = segLen(seg);
            double rest = len - along;
            // Example: SPEED 0.12 with mult 1 on a 1.2-block segment; 10 ticks give exactly 1.2,
            // so the else branch finishes the segment and left drops to 0 or slightly below,
            // ending the loop.
            if (left * v < rest - EPS) {
                along += left * v;
                left = 0;
            } else {
                // A zero-length segment costs 0 ticks and is passed in the same call.
                left -= rest / v;              // сколько тиков занял остаток сегмента
                seg++;
                along = 0;
            }
        }
        return arrived();
    }

    public boolean arrived() {
        return seg >= xs.length - 1;
    }

    public double x() {
        if (arrived()) return xs[xs.length - 1];
        double len = segLen(seg);
        // Guards 0/0 on zero-length segments; the start vertex is returned.
        double t = len <= 0 ? 0 : along / len;
        return xs[seg] + (xs[seg + 1] - xs[seg]) * t;
    }

    public double z() {
        if (arrived()) return zs[zs.length - 1];
        double len = segLen(seg);
        double t = len <= 0 ? 0 : along / len;
        return zs[seg] + (zs[seg + 1] - zs[seg]) * t;
    }

    /** Точка на полилинии на {@code dist} блоков впереди текущей позиции (без движения). */
    public double[] pointAhead(double dist) {
        int i = seg;
        // Negative dist counts as 0; a distance past the end returns the last point.
        double at = along + Math.max(0, dist);
        while (i < xs.length - 1) {
            double len = segLen(i);
            if (at <= len) {
                double t = len <= 0 ? 0 : at / len;
                return new double[]{
                        xs[i] + (xs[i + 1] - xs[i]) * t,
                        zs[i] + (zs[i + 1] - zs[i]) * t
                };
            }
            at -= len;
            i++;
        }
        return new double[]{xs[xs.length - 1], zs[zs.length - 1]};
    }

    /**
     * Перенести позицию к ближайшей к (x, z) точке маршрута в пределах
     * {@code window} блоков впереди, не откатываясь назад по текущему сегменту.
     *
     * @return расстояние до найденной точки, блоков
     */
    public double seek(double x, double z, double window) {
        if (arrived()) return Math.hypot(x - x(), z - z());
        int bestSeg = seg;
        double bestAlong = along;
        double bestD = Double.MAX_VALUE;
        // Starts at -along so window is measured from the current position. Segment i is searched
        // only if its start lies within window; the best point may still lie past window inside
        // that segment.
        double covered = -along;            // путь от текущей позиции до начала сегмента i
        for (int i = seg; i < xs.length - 1 && covered <= window; i++) {
            double len = segLen(i);
            double dx = xs[i + 1] - xs[i];
            double dz = zs[i + 1] - zs[i];
            double t = len <= 0 ? 0
                    : ((x - xs[i]) * dx + (z - zs[i]) * dz) / (len * len);
            // На текущем сегменте не уходим назад от уже пройденного.
            if (i == seg && len > 0) t = Math.max(along / len, t);
            // Projection clamped onto the segment itself.
            t = Math.max(0, Math.min(1, t));
            double px = xs[i] + dx * t, pz = zs[i] + dz * t;
            double d = Math.hypot(x - px, z - pz);
            // Strict comparison keeps the earlier segment on equal distances.
            if (d < bestD) {
                bestD = d;
                bestSeg = i;
                bestAlong = t * len;
            }
            covered += len;
        }
        seg = bestSeg;
        along = bestAlong;
        // Точка на самом конце маршрута — считаем, что прибыли.
        if (seg == xs.length - 2 && along >= segLen(seg) - EPS) {
            seg = seg + 1;
            along = 0;
        }
        return bestD;
    }

    /** Сдвинуть позицию вперёд на {@code dist} блоков без учёта скорости. */
    public void skip(double dist) {
        double left = Math.max(0, dist);
        while (left > 0 && seg < xs.length - 1) {
            double rest = segLen(seg) - along;
            // Unlike advance, no EPS here: a remainder exactly equal to rest moves to the next
            // segment.
            if (left < rest) {
                along += left;
                left = 0;
            } else {
                left -= rest;
                seg++;
                along = 0;
            }
        }
    }

    /** Индекс следующей точки маршрута (после прибытия — последней). */
    public int step() {
        return Math.min(seg + 1, xs.length - 1);
    }

    /** Число сегментов маршрута. */
    public int steps() {
        return xs.length - 1;
    }

    public double remaining() {
        if (arrived()) return 0;
        double r = segLen(seg) - along;
        for (int i = seg + 1; i < xs.length - 1; i++) r += segLen(i);
        return r;
    }

    /** Полная длина маршрута, блоков. */
    public double length() {
        double r = 0;
        for (int i = 0; i < xs.length - 1; i++) r += segLen(i);
        return r;
    }

    /** Оценка времени до конца маршрута при базовой скорости, тики. */
    public long etaTicks() {
        if (arrived()) return 0;
        // Each segment's length is divided by its own mult; slow mode is ignored. Example: 12
        // blocks at mult 0.5 give 24 / 0.12 = 200 ticks.
        double t = (segLen(seg) - along) / mult[seg];
        for (int i = seg + 1; i < xs.length - 1; i++) t += segLen(i) / mult[i];
        return (long) Math.ceil(t / SPEED);
    }

    private double segLen(int i) {
        return Math.hypot(xs[i + 1] - xs[i], zs[i + 1] - zs[i]);
    }

    public double[] xs() {
        return xs.clone();
    }

    public double[] zs() {
        return zs.clone();
    }

    public double[] mult() {
        return mult.clone();
    }

    public int seg() {
        return seg;
    }

    public double along() {
        return along;
    }

    /** Восстановление из сохранённого состояния; seg и along ограничиваются маршрутом. */
    public static March restore(double[] xs, double[] zs, int seg, double along) {
        return restore(xs, zs, null, seg, along);
    }

    public static March restore(double[] xs, double[] zs, @Nullable double[] mult,
                                int seg, double along) {
        March m = new March(xs, zs, mult);
        // seg is clamped to 0..n-1; n-1 means arrived, and along is then forced to 0.
        m.seg = Math.max(0, Math.min(xs.length - 1, seg));
        m.along = m.arrived() ? 0 : Math.max(0, Math.min(m.segLen(m.seg), along));
        return m;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128365_("xs", list(xs));
        t.m_128365_("zs", list(zs));
        // The stored mult is already clamped, so a reload gives the same values.
        t.m_128365_("mult", list(mult));
        t.m_128405_("seg", seg);
        t.m_128347_("along", along);
        return t;
    }

    @Nullable
    public static March load(CompoundTag t) {
        // 6 is the NBT double tag type.
        double[] ax = array(t.m_128437_("xs", 6));
        double[] az = array(t.m_128437_("zs", 6));
        // A malformed route returns null here instead of throwing from the constructor.
        if (ax.length == 0 || ax.length != az.length) return null;
        // Without a stored mult every segment gets 1.0.
        double[] am = t.m_128441_("mult") ? array(t.m_128437_("mult", 6)) : null;
        return restore(ax, az, am, t.m_128451_("seg"), t.m_128459_("along"));
    }

    private static ListTag list(double[] v) {
        ListTag l = new ListTag();
        for (double d : v) l.add(DoubleTag.m_128500_(d));
        return l;
    }

    private static double[] array(ListTag l) {
        double[] a = new double[l.size()];
        for (int i = 0; i < a.length; i++) a[i] = l.m_128772_(i);
        return a;
    }
}
