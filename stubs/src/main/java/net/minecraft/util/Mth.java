// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.util;

public class Mth {
    public static int f_13994_ = 0;
    public static float f_82377_ = 0.0F;
    public Mth() {}
    public static double m_14136_(double a0, double a1) { return 0.0; }
    public static int m_14031_(float a0) { return 0; }
    public static float m_14089_(float a0) { return 0.0F; }
    public static float m_14179_(float a0, java.lang.Object a1, java.lang.Object a2) { return 0.0F; }
    public static int m_14045_(int a0, int a1, int a2) { return 0; }
    public static double m_14008_(double a0, double a1, double a2) { return 0.0; }
    public static double m_14139_(double a0, java.lang.Object a1, double a2) { return 0.0; }
    public static float m_14036_(float a0, float a1, float a2) { return 0.0F; }
    public static float m_14116_(float a0) { return 0.0F; }
    public static int m_14118_(float a0, float a1) { return 0; }
    public static int m_14107_(double a0) { return 0; }
    public static int m_14177_(float a0) { return 0; }
    public static int m_14130_(int a0, int a1, int a2) { return 0; }
    public static double m_14175_(double a0) { return 0.0; }
    public static int m_14143_(float a0) { return 0; }
    public static float m_14189_(float a0, java.lang.Object a1, float a2) { return 0.0F; }
    public static boolean m_14033_(float a0, float a1) { return false; }
    public static float clamp(float a0, float a1, float a2) { return 0.0F; }
    public static int m_14167_(float a0) { return 0; }
    public static double m_144952_(double a0) { return 0.0; }
    public static float m_14091_(float a0, float a1) { return 0.0F; }
    public static int floor(double a0) { return 0; }
    public static float wrapDegrees(float a0) { return 0.0F; }
    public static double lerp(float a0, double a1, double a2) { return 0.0; }
    public static float rotLerp(float a0, float a1, float a2) { return 0.0F; }
    public static double atan2(double a0, double a1) { return 0.0; }
    public static float m_14148_(float a0, float a1, float a2) { return 0.0F; }
    public static float m_14121_(float a0, float a1, float a2) { return 0.0F; }
}
