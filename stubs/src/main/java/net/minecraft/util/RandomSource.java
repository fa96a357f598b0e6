// Stand-in for Minecraft's RandomSource (host class; no registry serves Minecraft), written from the mod's callers: a random number source over java.util.Random, seeded where the caller gives a seed.
package net.minecraft.util;

public class RandomSource {
    private final java.util.Random random;
    public RandomSource() { this(new java.util.Random()); }
    private RandomSource(java.util.Random random) { this.random = random; }
    public float m_188501_() { return random.nextFloat(); }
    public int m_188503_(int a0) { return random.nextInt(a0); }
    public double m_188500_() { return random.nextDouble(); }
    public static net.minecraft.util.RandomSource m_216335_(long a0) { return new RandomSource(new java.util.Random(a0)); }
    public static net.minecraft.util.RandomSource m_216327_() { return new RandomSource(); }
    /** A whole number from a0 to a1, both included. */
    public int m_216332_(int a0, int a1) { return a0 + random.nextInt(a1 - a0 + 1); }
    public boolean m_188499_() { return random.nextBoolean(); }
    public long m_188505_() { return random.nextLong(); }
    public void m_188584_(java.lang.Object a0) { random.setSeed((Long) a0); }
}
