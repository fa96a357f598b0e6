// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui;

public class Font {
    public int f_92960_;
    public int f_92715_;
    public int f_92714_;
    public int f_92713_ = 9;
    public int f_92718_;
    public int f_92710_;
    public Font() {}
    /** A plain width: 6 pixels a character (5 wide and a gap). */
    public int m_92895_(java.lang.String a0) { return a0 == null ? 0 : a0.length() * 6; }
    public int m_92852_(net.minecraft.network.chat.Component a0) { return 0; }
    public java.util.List<net.minecraft.util.FormattedCharSequence> m_92923_(java.lang.Object a0, int a1) { return null; }
    public java.lang.Object m_92834_(java.lang.String a0, int a1) { return null; }
    public int m_92724_(net.minecraft.util.FormattedCharSequence a0) { return 0; }
    public void m_271703_(java.lang.String a0, float a1, float a2, java.lang.Integer a3, boolean a4, org.joml.Matrix4f a5, java.lang.Object a6, java.lang.Object a7, int a8, int a9) {}
    public void m_272077_(net.minecraft.network.chat.Component a0, float a1, float a2, int a3, boolean a4, org.joml.Matrix4f a5, java.lang.Object a6, java.lang.Object a7, int a8, int a9) {}
    public static class DisplayMode {
        public static java.lang.Object SEE_THROUGH = null;
        public static java.lang.Object NORMAL = null;
        public DisplayMode() {}
    }
}
