// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.components;

public class AbstractWidget implements net.minecraft.client.gui.components.events.GuiEventListener, net.minecraft.client.gui.components.Renderable {
    /** Visible, active (takes clicks), width, height, hovered at the last drawing. */
    public boolean f_93624_ = true;
    public boolean f_93623_ = true;
    public int f_93618_;
    public int f_93619_;
    public boolean f_93622_;
    private int x, y;
    private net.minecraft.network.chat.Component message = net.minecraft.network.chat.Component.m_237119_();
    private boolean focused;
    public AbstractWidget() {}
    public AbstractWidget(int a0, int a1, int a2, int a3, net.minecraft.network.chat.Component a4) {
        x = a0;
        y = a1;
        f_93618_ = a2;
        f_93619_ = a3;
        message = a4;
    }
    public void m_253211_(int a0) { y = a0; }
    /** Draws a visible widget (its own drawing), noting whether the mouse is over it. */
    public void m_88315_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2, float a3) {
        if (!f_93624_) return;
        f_93622_ = a1 >= x && a2 >= y && a1 < x + f_93618_ && a2 < y + f_93619_;
        m_87963_(a0, a1, a2, a3);
    }
    /** A click on it. */
    public void m_5716_(double a0, double a1) {}
    /** A left click inside a visible, active widget: its down sound, then its click. */
    public boolean m_6375_(double a0, double a1, int a2) {
        if (!f_93623_ || !f_93624_ || a2 != 0 || !m_5953_(a0, a1)) return false;
        m_7435_(net.minecraft.client.Minecraft.m_91087_().m_91106_());
        m_5716_(a0, a1);
        return true;
    }
    /** The left button's release goes to its release handling. */
    public boolean m_6348_(double a0, double a1, int a2) {
        if (a2 != 0) return false;
        m_7691_(a0, a1);
        return true;
    }
    /** A drag with the left button goes to its drag handling. */
    public boolean m_7979_(double a0, double a1, int a2, double a3, double a4) {
        if (a2 != 0) return false;
        m_7212_(a0, a1, a3, a4);
        return true;
    }
    public void m_7691_(double a0, double a1) {}
    protected void m_7212_(double a0, double a1, double a2, double a3) {}
    /** Whether the point is over a visible, active widget. */
    public boolean m_5953_(double a0, double a1) { return f_93623_ && f_93624_ && a0 >= x && a1 >= y && a0 < x + f_93618_ && a1 < y + f_93619_; }
    public void m_93692_(boolean a0) { focused = a0; }
    protected void m_87963_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2, float a3) {}
    protected void m_168797_(net.minecraft.client.gui.narration.NarrationElementOutput a0) {}
    /** Hovered or focused. */
    public boolean m_198029_() { return f_93622_ || focused; }
    public int m_252754_() { return x; }
    public int m_252907_() { return y; }
    public void m_168802_(net.minecraft.client.gui.narration.NarrationElementOutput a0) {}
    public void m_93666_(net.minecraft.network.chat.Component a0) { message = a0; }
    public int m_5711_() { return f_93618_; }
    public int m_93694_() { return f_93619_; }
    protected void m_7435_(net.minecraft.client.sounds.SoundManager a0) {}
    public net.minecraft.network.chat.Component m_6035_() { return message; }
    /** Visible and active. */
    public boolean m_142518_() { return f_93624_ && f_93623_; }
    /** Whether the mouse was over it at the last drawing. */
    public boolean m_274382_() { return f_93622_; }
    public boolean m_93696_() { return focused; }
    public void m_93674_(int a0) { f_93618_ = a0; }
    public void setHeight(int a0) { f_93619_ = a0; }
    public void m_252865_(int a0) { x = a0; }
    public void m_257544_(java.lang.Object a0) {}
}
