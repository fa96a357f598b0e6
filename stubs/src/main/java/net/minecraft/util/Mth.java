// Stand-in for Minecraft's Mth (host class; no registry serves Minecraft): the math helpers, each read from how the mod calls it.
package net.minecraft.util;

public class Mth {
    /** Pi (halved for a quarter turn by the callers). */
    public static float f_13994_ = (float) Math.PI;
    /** Degrees to radians: the callers multiply an angle in degrees by it. */
    public static float f_82377_ = (float) (Math.PI / 180.0);

    public Mth() {}
    /** atan2(y, x) */
    public static double m_14136_(double a0, double a1) { return Math.atan2(a0, a1); }
    /** sine, cosine and square root of floats */
    public static float m_14031_(float a0) { return (float) Math.sin(a0); }
    public static float m_14089_(float a0) { return (float) Math.cos(a0); }
    public static float m_14116_(float a0) { return (float) Math.sqrt(a0); }
    /** The square. */
    public static double m_144952_(double a0) { return a0 * a0; }
    /** floor and ceiling to whole numbers */
    public static int m_14107_(double a0) { return (int) Math.floor(a0); }
    public static int m_14143_(float a0) { return (int) Math.floor(a0); }
    public static int m_14167_(float a0) { return (int) Math.ceil(a0); }
    /** clamp(value, min, max) */
    public static int m_14045_(int a0, int a1, int a2) { return Math.min(Math.max(a0, a1), a2); }
    public static double m_14008_(double a0, double a1, double a2) { return Math.min(Math.max(a0, a1), a2); }
    public static float m_14036_(float a0, float a1, float a2) { return Math.min(Math.max(a0, a1), a2); }
    /** lerp(delta, start, end) */
    public static float m_14179_(float a0, java.lang.Object a1, java.lang.Object a2) {
        float start = ((Number) a1).floatValue(), end = ((Number) a2).floatValue();
        return start + a0 * (end - start);
    }
    public static double m_14139_(double a0, java.lang.Object a1, double a2) {
        double start = ((Number) a1).doubleValue();
        return start + a0 * (a2 - start);
    }
    /** lerp of an angle in degrees, the short way round (the callers pass last and current rotations) */
    public static float m_14189_(float a0, java.lang.Object a1, float a2) { float from = ((Number) a1).floatValue(); return from + a0 * m_14177_(a2 - from); }
    /** An angle in degrees brought into [-180, 180). */
    public static float m_14177_(float a0) {
        float d = a0 % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }
    public static double m_14175_(double a0) {
        double d = a0 % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
    /** The turn in degrees from the first angle to the second, the short way round. */
    public static float m_14118_(float a0, float a1) { return m_14177_(a1 - a0); }
    /** An angle in degrees turned toward a target by at most the step, the short way round. */
    public static float m_14148_(float a0, float a1, float a2) {
        float d = m_14118_(a0, a1);
        return a0 + Math.max(-a2, Math.min(a2, d));
    }
    /** A value moved toward a target by at most the step. */
    public static float m_14121_(float a0, float a1, float a2) {
        return a0 < a1 ? Math.min(a0 + a2, a1) : Math.max(a0 - a2, a1);
    }
    /** The remainder of the division, never negative. */
    public static float m_14091_(float a0, float a1) { return ((a0 % a1) + a1) % a1; }
    /** Whether two floats are equal within a small margin. */
    public static boolean m_14033_(float a0, float a1) { return Math.abs(a1 - a0) < 1.0E-5F; }
    /** A fixed pseudo-random number for a block position (the callers seed per-position randomness with it). */
    public static long m_14130_(int a0, int a1, int a2) {
        long h = a0 * 0x9E3779B97F4A7C15L ^ a1 * 0xC2B2AE3D27D4EB4FL ^ a2 * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        return h ^ h >>> 33;
    }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
