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
    public Screen(net.minecraft.network.chat.Component a0) { f_96539_ = a0; }
    protected void m_7856_() {}
    public void m_280273_(net.minecraft.client.gui.GuiGraphics a0) {}
    /** Draws the screen's renderables (its widgets). */
    public void m_88315_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2, float a3) {
        for (net.minecraft.client.gui.components.Renderable r : new java.util.ArrayList<>(f_169369_)) r.m_88315_(a0, a1, a2, a3);
    }
    // The widget that has the focus, and whether the left button is held since it took a click.
    private net.minecraft.client.gui.components.events.GuiEventListener focused;
    private boolean dragging;
    /** A click goes to the first widget that takes it, which gets the focus (a left click starts a drag). */
    public boolean m_6375_(double a0, double a1, int a2) {
        for (net.minecraft.client.gui.components.events.GuiEventListener c : new java.util.ArrayList<>(children)) {
            if (!c.m_6375_(a0, a1, a2)) continue;
            m_7522_(c);
            if (a2 == 0) dragging = true;
            return true;
        }
        return false;
    }
    public boolean m_7043_() { return false; }
    /** Closes the screen. */
    public void m_7379_() { f_96541_.m_91152_(null); }
    /** A key press: Escape closes a screen that closes on Escape. */
    public boolean m_7933_(int a0, int a1, int a2) {
        if (a0 != 256 || !m_6913_()) return focused != null && focused.m_7933_(a0, a1, a2);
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
    /** addWidget: the widget takes input (it is not drawn). */
    public void m_7787_(java.lang.Object a0) { children.add((net.minecraft.client.gui.components.events.GuiEventListener) a0); }
    /** Gives the widget the focus (null: none). */
    public void m_7522_(java.lang.Object a0) {
        if (focused != null && focused != a0) focused.m_93692_(false);
        focused = (net.minecraft.client.gui.components.events.GuiEventListener) a0;
        if (focused != null) focused.m_93692_(true);
    }
    public net.minecraft.client.gui.components.events.GuiEventListener m_7222_() { return focused; }
    /** A drag goes to the focused widget while the left button is held since its click. */
    public boolean m_7979_(double a0, double a1, int a2, double a3, double a4) {
        return focused != null && dragging && a2 == 0 && focused.m_7979_(a0, a1, a2, a3, a4);
    }
    /** A release ends the drag and goes to the widget under the mouse. */
    public boolean m_6348_(double a0, double a1, int a2) {
        if (a2 == 0) dragging = false;
        for (net.minecraft.client.gui.components.events.GuiEventListener c : new java.util.ArrayList<>(children))
            if (c.m_5953_(a0, a1)) return c.m_6348_(a0, a1, a2);
        return false;
    }
    public void m_7861_() {}
    /** A scroll goes to the widget under the mouse. */
    public boolean m_6050_(double a0, double a1, double a2) {
        for (net.minecraft.client.gui.components.events.GuiEventListener c : new java.util.ArrayList<>(children))
            if (c.m_5953_(a0, a1)) return c.m_6050_(a0, a1, a2);
        return false;
    }
    public void m_86600_() {}
    /** Removes all the widgets. */
    public void m_169413_() {
        f_169369_.clear();
        children.clear();
        m_7522_(null);
    }
    /** A typed character goes to the focused widget. */
    public boolean m_5534_(char a0, int a1) { return focused != null && focused.m_5534_(a0, a1); }
    /** hasShiftDown: either shift key is down. */
    public static boolean m_96638_() { return keyDown(340) || keyDown(344); }
    /** hasControlDown: either control key is down. */
    public static boolean m_96637_() { return keyDown(341) || keyDown(345); }
    private static boolean keyDown(int key) { return com.mojang.blaze3d.platform.InputConstants.m_84830_(net.minecraft.client.Minecraft.m_91087_().m_91268_().m_85439_(), key); }
    /** Builds the widgets again. */
    public void m_232761_() {
        m_169413_();
        m_7856_();
    }
    /** hasAltDown: either alt key is down. */
    public static boolean m_96639_() { return keyDown(342) || keyDown(346); }
    public boolean m_6913_() { return true; }
    /** The widgets that take input. */
    public java.util.List<net.minecraft.client.gui.components.events.GuiEventListener> m_6702_() { return children; }
    public net.minecraft.network.chat.Component m_96636_() { return f_96539_; }
    public void m_264313_(net.minecraft.client.gui.components.EditBox a0) {}
    /** Sets the screen up for the game at that size, then builds its widgets anew (m_7856_). */
    public void m_6575_(net.minecraft.client.Minecraft a0, int a1, int a2) {
        f_96541_ = a0;
        f_96547_ = a0.f_91062_;
        f_96543_ = a1;
        f_96544_ = a2;
        m_232761_();
    }
    /** The screen's renderables. */
    public java.util.List<net.minecraft.client.gui.components.Renderable> f_169369_ = new java.util.ArrayList<>();
}
