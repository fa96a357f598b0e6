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
    /** A text's plain width (6 a character). */
    public int m_92852_(net.minecraft.network.chat.Component a0) { return a0 == null ? 0 : m_92895_(a0.getString()); }
    /** The text split into lines of at most that width, at spaces where it can (a longer word is cut). */
    public java.util.List<net.minecraft.util.FormattedCharSequence> m_92923_(java.lang.Object a0, int a1) {
        String text = a0 instanceof net.minecraft.network.chat.Component c ? c.getString() : String.valueOf(a0);
        int max = Math.max(1, a1 / 6);
        java.util.List<net.minecraft.util.FormattedCharSequence> lines = new java.util.ArrayList<>();
        for (String para : text.split("\n", -1)) {
            String rest = para;
            while (rest.length() > max) {
                int cut = rest.lastIndexOf(' ', max);
                if (cut <= 0) cut = max;
                lines.add(new net.minecraft.util.FormattedCharSequence(rest.substring(0, cut)));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(new net.minecraft.util.FormattedCharSequence(rest));
        }
        return lines;
    }
    /** The longest start of the text that fits the width. */
    public java.lang.Object m_92834_(java.lang.String a0, int a1) { return a0 == null ? "" : a0.substring(0, Math.min(a0.length(), Math.max(0, a1 / 6))); }
    /** A line's plain width. */
    public int m_92724_(net.minecraft.util.FormattedCharSequence a0) { return a0 == null ? 0 : m_92895_(a0.text()); }
    public void m_271703_(java.lang.String a0, float a1, float a2, java.lang.Integer a3, boolean a4, org.joml.Matrix4f a5, java.lang.Object a6, java.lang.Object a7, int a8, int a9) {}
    public void m_272077_(net.minecraft.network.chat.Component a0, float a1, float a2, int a3, boolean a4, org.joml.Matrix4f a5, java.lang.Object a6, java.lang.Object a7, int a8, int a9) {}
    public static class DisplayMode {
        public static java.lang.Object SEE_THROUGH = null;
        public static java.lang.Object NORMAL = null;
        public DisplayMode() {}
    }
}
