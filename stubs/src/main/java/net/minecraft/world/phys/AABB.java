// Stand-in for Minecraft's AABB (host class; no registry serves Minecraft): an axis-aligned box of doubles, with its arithmetic.
package net.minecraft.world.phys;

public class AABB {
    /** min x, min y, min z, max x, max y, max z */
    public double f_82288_;
    public double f_82289_;
    public double f_82290_;
    public double f_82291_;
    public double f_82292_;
    public double f_82293_;

    public AABB() {}

    /** The box between the two corners, in any order. */
    public AABB(double a0, double a1, double a2, double a3, double a4, double a5) {
        this.f_82288_ = Math.min(a0, a3);
        this.f_82289_ = Math.min(a1, a4);
        this.f_82290_ = Math.min(a2, a5);
        this.f_82291_ = Math.max(a0, a3);
        this.f_82292_ = Math.max(a1, a4);
        this.f_82293_ = Math.max(a2, a5);
    }

    /** The one-block box of a block position (or the point box of a vector). */
    public AABB(java.lang.Object a0) {
        this(x(a0), y(a0), z(a0), x(a0) + (a0 instanceof Vec3 ? 0 : 1), y(a0) + (a0 instanceof Vec3 ? 0 : 1), z(a0) + (a0 instanceof Vec3 ? 0 : 1));
    }

    /** The box between two corners (vectors or block positions). */
    public AABB(java.lang.Object a0, java.lang.Object a1) { this(x(a0), y(a0), z(a0), x(a1), y(a1), z(a1)); }

    private static double x(Object p) { return p instanceof Vec3 v ? v.f_82479_ : ((net.minecraft.core.Vec3i) p).m_123341_(); }
    private static double y(Object p) { return p instanceof Vec3 v ? v.f_82480_ : ((net.minecraft.core.Vec3i) p).m_123342_(); }
    private static double z(Object p) { return p instanceof Vec3 v ? v.f_82481_ : ((net.minecraft.core.Vec3i) p).m_123343_(); }

    /** Centre. */
    public net.minecraft.world.phys.Vec3 m_82399_() { return new Vec3((f_82288_ + f_82291_) / 2, (f_82289_ + f_82292_) / 2, (f_82290_ + f_82293_) / 2); }
    /** Size along x, y, z. */
    public double m_82362_() { return f_82291_ - f_82288_; }
    public double m_82376_() { return f_82292_ - f_82289_; }
    public double m_82385_() { return f_82293_ - f_82290_; }
    /** Mean size of the three sides. */
    public double m_82309_() { return (m_82362_() + m_82376_() + m_82385_()) / 3.0; }
    /** Whether the point is inside (max faces excluded). */
    public boolean m_82393_(double a0, double a1, double a2) {
        return a0 >= f_82288_ && a0 < f_82291_ && a1 >= f_82289_ && a1 < f_82292_ && a2 >= f_82290_ && a2 < f_82293_;
    }
    public boolean m_82390_(net.minecraft.world.phys.Vec3 a0) { return m_82393_(a0.f_82479_, a0.f_82480_, a0.f_82481_); }
    /** Whether the box overlaps the other box. */
    public boolean m_82314_(int a0, int a1, int a2, double a3, double a4, double a5) {
        return f_82288_ < a3 && f_82291_ > a0 && f_82289_ < a4 && f_82292_ > a1 && f_82290_ < a5 && f_82293_ > a2;
    }
    public boolean m_82381_(net.minecraft.world.phys.AABB a0) {
        return f_82288_ < a0.f_82291_ && f_82291_ > a0.f_82288_ && f_82289_ < a0.f_82292_ && f_82292_ > a0.f_82289_ && f_82290_ < a0.f_82293_ && f_82293_ > a0.f_82290_;
    }
    /** Where the segment from a0 to a1 first enters the box, if it does. */
    public java.util.Optional<net.minecraft.world.phys.Vec3> m_82371_(net.minecraft.world.phys.Vec3 a0, net.minecraft.world.phys.Vec3 a1) {
        double[] from = { a0.f_82479_, a0.f_82480_, a0.f_82481_ }, to = { a1.f_82479_, a1.f_82480_, a1.f_82481_ };
        double[] lo = { f_82288_, f_82289_, f_82290_ }, hi = { f_82291_, f_82292_, f_82293_ };
        double t0 = 0.0, t1 = 1.0;
        for (int i = 0; i < 3; i++) {
            double d = to[i] - from[i];
            if (Math.abs(d) < 1e-12) {
                if (from[i] < lo[i] || from[i] > hi[i]) return java.util.Optional.empty();
                continue;
            }
            double ta = (lo[i] - from[i]) / d, tb = (hi[i] - from[i]) / d;
            t0 = Math.max(t0, Math.min(ta, tb));
            t1 = Math.min(t1, Math.max(ta, tb));
            if (t0 > t1) return java.util.Optional.empty();
        }
        return java.util.Optional.of(new Vec3(from[0] + (to[0] - from[0]) * t0, from[1] + (to[1] - from[1]) * t0, from[2] + (to[2] - from[2]) * t0));
    }
    /** Grown by the amounts on each side (shrunk when negative). */
    public net.minecraft.world.phys.AABB m_82377_(double a0, double a1, double a2) {
        return new AABB(f_82288_ - a0, f_82289_ - a1, f_82290_ - a2, f_82291_ + a0, f_82292_ + a1, f_82293_ + a2);
    }
    public net.minecraft.world.phys.AABB m_82400_(double a0) { return m_82377_(a0, a0, a0); }
    /** Shrunk by the amounts on each side. */
    public net.minecraft.world.phys.AABB m_165897_(double a0, double a1, double a2) { return m_82377_(-a0, -a1, -a2); }
    public net.minecraft.world.phys.AABB m_82406_(double a0) { return m_82400_(-a0); }
    /** Mojang name of m_82400_, used by a few files. */
    /** Moved by the offset. */
    public net.minecraft.world.phys.AABB m_82386_(double a0, double a1, double a2) {
        return new AABB(f_82288_ + a0, f_82289_ + a1, f_82290_ + a2, f_82291_ + a0, f_82292_ + a1, f_82293_ + a2);
    }
    public net.minecraft.world.phys.AABB m_82383_(net.minecraft.world.phys.Vec3 a0) { return m_82386_(a0.f_82479_, a0.f_82480_, a0.f_82481_); }
    /** Stretched towards the offset (the side it points to moves, the other stays). */
    public net.minecraft.world.phys.AABB m_82363_(double a0, double a1, double a2) {
        return new AABB(f_82288_ + Math.min(0, a0), f_82289_ + Math.min(0, a1), f_82290_ + Math.min(0, a2),
                f_82291_ + Math.max(0, a0), f_82292_ + Math.max(0, a1), f_82293_ + Math.max(0, a2));
    }
    public net.minecraft.world.phys.AABB m_82369_(net.minecraft.world.phys.Vec3 a0) { return m_82363_(a0.f_82479_, a0.f_82480_, a0.f_82481_); }
    /** The smallest box holding both. */
    public net.minecraft.world.phys.AABB m_82367_(net.minecraft.world.phys.AABB a0) {
        return new AABB(Math.min(f_82288_, a0.f_82288_), Math.min(f_82289_, a0.f_82289_), Math.min(f_82290_, a0.f_82290_),
                Math.max(f_82291_, a0.f_82291_), Math.max(f_82292_, a0.f_82292_), Math.max(f_82293_, a0.f_82293_));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AABB b && b.f_82288_ == f_82288_ && b.f_82289_ == f_82289_ && b.f_82290_ == f_82290_
                && b.f_82291_ == f_82291_ && b.f_82292_ == f_82292_ && b.f_82293_ == f_82293_;
    }

    @Override
    public int hashCode() { return java.util.Arrays.hashCode(new double[] { f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_ }); }

    @Override
    public String toString() { return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]"; }
    /* members written from the mod's callers */
    public boolean m_83281_() { return false; }
    /* end of members written from callers */
}
