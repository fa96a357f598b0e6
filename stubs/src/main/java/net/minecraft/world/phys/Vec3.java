// Stand-in for Minecraft's Vec3 (host class; no registry serves Minecraft): a point or vector of doubles.
package net.minecraft.world.phys;

public class Vec3 {
    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
        this.x = x;
        this.y = y;
        this.z = z;
    }
    /* members written from the mod's callers */
    public static com.mojang.serialization.Codec<net.minecraft.world.phys.Vec3> f_231074_;
    public double x;
    public double y;
    public double z;
    /* end of members written from callers */

    /** The zero vector. */
    public static net.minecraft.world.phys.Vec3 f_82478_ = new Vec3(0.0, 0.0, 0.0);

    /** Sum, difference, scaled, component-wise product. */
    public net.minecraft.world.phys.Vec3 m_82549_(net.minecraft.world.phys.Vec3 a0) { return m_82520_(a0.f_82479_, a0.f_82480_, a0.f_82481_); }
    public net.minecraft.world.phys.Vec3 m_82520_(double a0, double a1, double a2) { return new Vec3(f_82479_ + a0, f_82480_ + a1, f_82481_ + a2); }
    public net.minecraft.world.phys.Vec3 m_82546_(java.lang.Object a0) { Vec3 v = (Vec3) a0; return m_82492_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public net.minecraft.world.phys.Vec3 m_82492_(double a0, double a1, double a2) { return m_82520_(-a0, -a1, -a2); }
    public net.minecraft.world.phys.Vec3 m_82490_(double a0) { return m_82542_(a0, a0, a0); }
    public net.minecraft.world.phys.Vec3 m_82542_(double a0, double a1, double a2) { return new Vec3(f_82479_ * a0, f_82480_ * a1, f_82481_ * a2); }
    /** The opposite vector. */
    public net.minecraft.world.phys.Vec3 m_82548_() { return m_82490_(-1.0); }
    /** Length, squared length, horizontal (x, z) length and its square. */
    public double m_82553_() { return Math.sqrt(m_82556_()); }
    public double m_82556_() { return f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_; }
    public double m_165924_() { return Math.sqrt(m_165925_()); }
    public double m_165925_() { return f_82479_ * f_82479_ + f_82481_ * f_82481_; }
    /** Distance and squared distance to a point. */
    public double m_82554_(net.minecraft.world.phys.Vec3 a0) { return Math.sqrt(m_82557_(a0)); }
    public double m_82557_(net.minecraft.world.phys.Vec3 a0) { return m_82531_(a0.f_82479_, a0.f_82480_, a0.f_82481_); }
    public double m_82531_(double a0, double a1, double a2) {
        double dx = f_82479_ - a0, dy = f_82480_ - a1, dz = f_82481_ - a2;
        return dx * dx + dy * dy + dz * dz;
    }
    /** The unit vector of this direction (zero stays zero). */
    public net.minecraft.world.phys.Vec3 m_82541_() {
        double len = m_82553_();
        return len < 1.0E-4 ? f_82478_ : new Vec3(f_82479_ / len, f_82480_ / len, f_82481_ / len);
    }
    /** Dot and cross products. */
    public double m_82526_(net.minecraft.world.phys.Vec3 a0) { return f_82479_ * a0.f_82479_ + f_82480_ * a0.f_82480_ + f_82481_ * a0.f_82481_; }
    public net.minecraft.world.phys.Vec3 m_82537_(net.minecraft.world.phys.Vec3 a0) {
        return new Vec3(f_82480_ * a0.f_82481_ - f_82481_ * a0.f_82480_, f_82481_ * a0.f_82479_ - f_82479_ * a0.f_82481_, f_82479_ * a0.f_82480_ - f_82480_ * a0.f_82479_);
    }
    /** The point a fraction of the way to another. */
    public net.minecraft.world.phys.Vec3 m_165921_(net.minecraft.world.phys.Vec3 a0, double a1) {
        return new Vec3(f_82479_ + (a0.f_82479_ - f_82479_) * a1, f_82480_ + (a0.f_82480_ - f_82480_) * a1, f_82481_ + (a0.f_82481_ - f_82481_) * a1);
    }
    /**
     * Turned about the vertical axis by the angle in radians. The mod turns a model's forward (+z) by minus
     * a yaw to face that yaw (a yaw of 0 faces +z, 90 degrees faces -x), so a positive angle turns +z toward +x.
     */
    public net.minecraft.world.phys.Vec3 m_82524_(float a0) {
        double c = Math.cos(a0), s = Math.sin(a0);
        return new Vec3(f_82479_ * c + f_82481_ * s, f_82480_, f_82481_ * c - f_82479_ * s);
    }
    /** The look vector of a pitch and yaw in degrees: yaw 0 faces +z, yaw 90 faces -x; pitch 90 looks down. */
    public static net.minecraft.world.phys.Vec3 m_82498_(float a0, double a1) {
        double pitch = Math.toRadians(a0), yaw = Math.toRadians(a1);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    /** The centre of a block, and the centre of its bottom face. */
    public static net.minecraft.world.phys.Vec3 m_82512_(java.lang.Object a0) {
        net.minecraft.core.Vec3i p = (net.minecraft.core.Vec3i) a0;
        return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
    }
    public static net.minecraft.world.phys.Vec3 m_82539_(java.lang.Object a0) {
        net.minecraft.core.Vec3i p = (net.minecraft.core.Vec3i) a0;
        return new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
    }
    /** Mojang names of the coordinates, used by a few files. */
    public float x() { return (float) f_82479_; }
    public float y() { return (float) f_82480_; }
    public float z() { return (float) f_82481_; }

    @Override
    public boolean equals(Object o) { return o instanceof Vec3 v && v.f_82479_ == f_82479_ && v.f_82480_ == f_82480_ && v.f_82481_ == f_82481_; }

    @Override
    public int hashCode() { return java.util.Arrays.hashCode(new double[] { f_82479_, f_82480_, f_82481_ }); }

    @Override
    public String toString() { return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")"; }

}
