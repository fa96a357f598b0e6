// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.components;

public class AbstractSliderButton extends net.minecraft.client.gui.components.AbstractWidget {
    /** The value, 0 to 1. */
    public double f_93577_;
    public AbstractSliderButton() {}
    public AbstractSliderButton(int a0, int a1, int a2, int a3, net.minecraft.network.chat.MutableComponent a4, double a5) {
        super(a0, a1, a2, a3, a4);
        f_93577_ = a5;
    }
    /** Shows the value in its message. */
    protected void m_5695_() {}
    public void m_87963_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2, float a3) {}
    /** A click sets the value where it is along the slider. */
    public void m_5716_(double a0, double a1) { setFrom(a0); }
    /** A drag moves the value with the mouse. */
    protected void m_7212_(double a0, double a1, double a2, double a3) { setFrom(a0); }
    /** Applies the value. */
    protected void m_5697_() {}
    public void m_7691_(double a0, double a1) {}

    /** The value at that x (the handle is 8 wide), applied and shown when it changed. */
    private void setFrom(double mx) {
        double old = f_93577_;
        f_93577_ = Math.max(0.0, Math.min(1.0, (mx - (m_252754_() + 4)) / (f_93618_ - 8)));
        if (old != f_93577_) m_5697_();
        m_5695_();
    }
}
