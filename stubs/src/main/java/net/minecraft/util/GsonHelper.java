// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.util;

public class GsonHelper {
    public GsonHelper() {}
    public static java.lang.String m_13851_(com.google.gson.JsonObject a0, java.lang.String a1, java.lang.Object a2) { return null; }
    public static boolean m_13885_(com.google.gson.JsonObject a0, java.lang.String a1) { return false; }
    public static com.google.gson.JsonElement m_13933_(com.google.gson.JsonObject a0, java.lang.String a1) { return null; }
    public static com.google.gson.JsonElement m_13930_(com.google.gson.JsonObject a0, java.lang.String a1) { return null; }
    public static java.lang.String m_13906_(com.google.gson.JsonObject a0, java.lang.String a1) { return null; }
    public static float m_13820_(com.google.gson.JsonObject a0, java.lang.String a1, float a2) { return 0.0F; }
    public static int m_13824_(com.google.gson.JsonObject a0, java.lang.String a1, int a2) { return 0; }
}
