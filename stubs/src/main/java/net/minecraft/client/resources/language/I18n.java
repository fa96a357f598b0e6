// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.resources.language;

/** A translation: the key itself, as for a key the language lacks (the stand-in keeps no translations). */
public class I18n {
    public I18n() {}
    public static java.lang.String m_118938_(java.lang.Object a0) { return String.valueOf(a0); }
    public static java.lang.String m_118938_(java.lang.String a0, java.lang.Object a1, java.lang.Object a2, java.lang.Object a3) { return String.valueOf(a0); }
    public static java.lang.String m_118938_(java.lang.String a0, java.lang.String a1, int a2, int a3, int a4, int a5) { return String.valueOf(a0); }
    public static java.lang.String m_118938_(java.lang.String a0, java.lang.Object a1) { return String.valueOf(a0); }
    public static java.lang.String m_118938_(java.lang.String a0, java.lang.Object a1, java.lang.Object a2) { return String.valueOf(a0); }
    public static java.lang.String m_118938_(java.lang.String a0, int a1, long a2, int a3, int a4) { return String.valueOf(a0); }
    public static boolean m_118936_(java.lang.String a0) { return false; }
}
