// Stand-in for Minecraft's Vec3i (host class; no registry serves Minecraft): three whole-number coordinates, equal by value.
package net.minecraft.core;

public class Vec3i {
    protected int x;
    protected int y;
    protected int z;

    public Vec3i() {}

    public Vec3i(int a0, int a1, int a2) {
        this.x = a0;
        this.y = a1;
        this.z = a2;
    }

    /** getX, getY, getZ */
    public int m_123341_() { return x; }
    public int m_123342_() { return y; }
    public int m_123343_() { return z; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.m_123341_() == m_123341_() && v.m_123342_() == m_123342_() && v.m_123343_() == m_123343_();
    }

    @Override
    public int hashCode() { return (m_123342_() + m_123343_() * 31) * 31 + m_123341_(); }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
