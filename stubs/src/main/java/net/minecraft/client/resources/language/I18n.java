// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.resources.language;

public class I18n {
    public I18n() {}
    public static java.lang.String m_118938_(java.lang.Object a0) { return null; }
    public static java.lang.String m_118938_(java.lang.String a0, java.lang.Object a1, java.lang.Object a2, java.lang.Object a3) { return null; }
    public static java.lang.String m_118938_(java.lang.String a0, java.lang.String a1, int a2, int a3, int a4, int a5) { return null; }
    public static java.lang.String m_118938_(java.lang.String a0, java.lang.Object a1) { return null; }
    public static java.lang.String m_118938_(java.lang.String a0, java.lang.Object a1, java.lang.Object a2) { return null; }
    public static java.lang.String m_118938_(java.lang.String a0, int a1, long a2, int a3, int a4) { return null; }
    public static boolean m_118936_(java.lang.String a0) { return false; }
}
