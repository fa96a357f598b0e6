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
    }
    /* members written from the mod's callers */
    public static com.mojang.serialization.Codec<net.minecraft.world.phys.Vec3> f_231074_;
    public static net.minecraft.world.phys.Vec3 f_82478_;
    public double x;
    public double y;
    public double z;
    public double m_165924_() { return 0.0; }
    public double m_82557_(net.minecraft.world.phys.Vec3 a0) { return 0.0; }
    public double m_82554_(net.minecraft.world.phys.Vec3 a0) { return 0.0; }
    public net.minecraft.world.phys.Vec3 m_82549_(net.minecraft.world.phys.Vec3 a0) { return null; }
    public net.minecraft.world.phys.Vec3 m_82490_(double a0) { return null; }
    public net.minecraft.world.phys.Vec3 m_82546_(java.lang.Object a0) { return null; }
    public double m_82553_() { return 0.0; }
    public double m_165925_() { return 0.0; }
    public net.minecraft.world.phys.Vec3 m_82520_(double a0, double a1, double a2) { return null; }
    public net.minecraft.world.phys.Vec3 m_82541_() { return null; }
    public double m_82556_() { return 0.0; }
    public static net.minecraft.world.phys.Vec3 m_82512_(java.lang.Object a0) { return null; }
    public net.minecraft.world.phys.Vec3 m_82542_(double a0, double a1, double a2) { return null; }
    public static net.minecraft.world.phys.Vec3 m_82539_(java.lang.Object a0) { return null; }
    public net.minecraft.world.phys.Vec3 m_165921_(net.minecraft.world.phys.Vec3 a0, double a1) { return null; }
    public int m_82526_(net.minecraft.world.phys.Vec3 a0) { return 0; }
    public net.minecraft.world.phys.Vec3 m_82524_(float a0) { return null; }
    public double m_82531_(double a0, double a1, double a2) { return 0.0; }
    public net.minecraft.world.phys.Vec3 m_82537_(net.minecraft.world.phys.Vec3 a0) { return null; }
    public double horizontalDistance() { return 0.0; }
    public net.minecraft.world.phys.Vec3 m_82492_(double a0, double a1, double a2) { return null; }
    public static net.minecraft.world.phys.Vec3 m_82498_(float a0, double a1) { return null; }
    public net.minecraft.world.phys.Vec3 m_82548_() { return null; }
    public float x() { return 0.0F; }
    public float y() { return 0.0F; }
    public float z() { return 0.0F; }
    public net.minecraft.world.phys.Vec3 subtract(net.minecraft.world.phys.Vec3 a0) { return null; }
    /* end of members written from callers */

    /** Mojang name of the horizontal length squared, used by a few mod files. */
    public double horizontalDistanceSqr() { return 0.0; }
}
