// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.phys;

public class AABB {
    public double f_82289_;
    public int f_82292_;
    public double f_82288_;
    public double f_82291_;
    public double f_82290_;
    public double f_82293_;
    public AABB() {}
    public AABB(java.lang.Object a0) {}
    public AABB(double a0, double a1, double a2, double a3, double a4, double a5) {}
    public AABB(java.lang.Object a0, java.lang.Object a1) {}
    public net.minecraft.world.phys.Vec3 m_82399_() { return null; }
    public double m_82362_() { return 0.0; }
    public double m_82376_() { return 0.0; }
    public boolean m_83281_() { return false; }
    public boolean m_82390_(net.minecraft.world.phys.Vec3 a0) { return false; }
    public java.util.Optional<net.minecraft.world.phys.Vec3> m_82371_(net.minecraft.world.phys.Vec3 a0, net.minecraft.world.phys.Vec3 a1) { return null; }
    public net.minecraft.world.phys.AABB m_82400_(double a0) { return null; }
    public boolean m_82381_(net.minecraft.world.phys.AABB a0) { return false; }
    public net.minecraft.world.phys.AABB m_82383_(net.minecraft.world.phys.Vec3 a0) { return null; }
    public double m_82385_() { return 0.0; }
    public net.minecraft.world.phys.AABB m_82386_(double a0, double a1, double a2) { return null; }
    public double m_82309_() { return 0.0; }
    public net.minecraft.world.phys.AABB m_82369_(net.minecraft.world.phys.Vec3 a0) { return null; }
    public boolean m_82314_(int a0, int a1, int a2, double a3, double a4, double a5) { return false; }
    public net.minecraft.world.phys.AABB m_82377_(double a0, double a1, double a2) { return null; }
    public net.minecraft.world.phys.AABB m_82406_(double a0) { return null; }
    public net.minecraft.world.phys.AABB m_82367_(net.minecraft.world.phys.AABB a0) { return null; }
    public net.minecraft.world.phys.AABB m_82363_(double a0, double a1, double a2) { return null; }
    public java.lang.Object deflate(double a0) { return null; }
    public net.minecraft.world.phys.AABB m_165897_(double a0, double a1, double a2) { return null; }
    public boolean m_82393_(double a0, double a1, double a2) { return false; }
    public net.minecraft.world.phys.AABB inflate(double a0) { return this; }
}
