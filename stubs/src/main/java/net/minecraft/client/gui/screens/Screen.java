// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.screens;

public class Screen {
    public int f_96543_;
    public int f_96544_;
    public net.minecraft.client.gui.Font f_96547_;
    public net.minecraft.network.chat.Component f_96539_;
    public net.minecraft.client.Minecraft f_96541_;
    public java.lang.Object packStatus;
    public Screen() {}
    public Screen(net.minecraft.network.chat.Component a0) {}
    protected void m_7856_() {}
    public void m_280273_(net.minecraft.client.gui.GuiGraphics a0) {}
    public void m_88315_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2, float a3) {}
    public boolean m_6375_(double a0, double a1, int a2) { return false; }
    public boolean m_7043_() { return false; }
    /** Closes the screen. */
    public void m_7379_() { f_96541_.m_91152_(null); }
    /** A key press: Escape closes a screen that closes on Escape. */
    public boolean m_7933_(int a0, int a1, int a2) {
        if (a0 != 256 || !m_6913_()) return false;
        m_7379_();
        return true;
    }
    // The screen's widgets that take input.
    private final java.util.List<net.minecraft.client.gui.components.events.GuiEventListener> children = new java.util.ArrayList<>();
    /** addRenderableWidget: the widget takes input and is drawn. */
    public <T extends net.minecraft.client.gui.components.events.GuiEventListener> T m_142416_(T a0) {
        children.add(a0);
        if (a0 instanceof net.minecraft.client.gui.components.Renderable r) f_169369_.add(r);
        return a0;
    }
    public void m_7787_(java.lang.Object a0) {}
    public void m_7522_(java.lang.Object a0) {}
    public net.minecraft.client.gui.components.events.GuiEventListener m_7222_() { return null; }
    public boolean m_7979_(double a0, double a1, int a2, double a3, double a4) { return false; }
    public boolean m_6348_(double a0, double a1, int a2) { return false; }
    public void m_7861_() {}
    public boolean m_6050_(double a0, double a1, double a2) { return false; }
    public void m_86600_() {}
    public void m_169413_() {}
    public boolean m_5534_(char a0, int a1) { return false; }
    public static boolean m_96638_() { return false; }
    public static boolean m_96637_() { return false; }
    public void m_232761_() {}
    public static boolean m_96639_() { return false; }
    public boolean m_6913_() { return true; }
    /** The widgets that take input. */
    public java.util.List<net.minecraft.client.gui.components.events.GuiEventListener> m_6702_() { return children; }
    public net.minecraft.network.chat.Component m_96636_() { return null; }
    public void m_264313_(net.minecraft.client.gui.components.EditBox a0) {}
    /** Sets the screen up for the game at that size, then builds it (m_7856_). */
    public void m_6575_(net.minecraft.client.Minecraft a0, int a1, int a2) {
        f_96541_ = a0;
        f_96547_ = a0.f_91062_;
        f_96543_ = a1;
        f_96544_ = a2;
        m_7856_();
    }
    /** The screen's renderables. */
    public java.util.List<net.minecraft.client.gui.components.Renderable> f_169369_ = new java.util.ArrayList<>();
}
