// Stand-in for Minecraft's RandomSource (host class; no registry serves Minecraft), written from the mod's callers: every source, seeded or not, draws the same constant values (0, false).
package net.minecraft.util;

public class RandomSource {
    public RandomSource() {}
    public float m_188501_() { return 0.0F; }
    public int m_188503_(int a0) { return 0; }
    public double m_188500_() { return 0.0; }
    public static net.minecraft.util.RandomSource m_216335_(long a0) { return new RandomSource(); }
    public static net.minecraft.util.RandomSource m_216327_() { return new RandomSource(); }
    public int m_216332_(int a0, int a1) { return 0; }
    public boolean m_188499_() { return false; }
    public long m_188505_() { return 0L; }
    public void m_188584_(java.lang.Object a0) {}
    public static net.minecraft.util.RandomSource create(long a0) { return new RandomSource(); }
    public int nextInt(int a0) { return 0; }
}
