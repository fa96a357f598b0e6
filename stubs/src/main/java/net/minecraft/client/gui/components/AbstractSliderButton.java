// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.components;

public class AbstractSliderButton extends net.minecraft.client.gui.components.AbstractWidget {
    public boolean f_93624_;
    public double f_93577_;
    public boolean f_93623_;
    public int f_93618_;
    public int f_93619_;
    public AbstractSliderButton() {}
    public AbstractSliderButton(int a0, int a1, int a2, int a3, net.minecraft.network.chat.MutableComponent a4, double a5) {}
    public boolean m_5953_(double a0, double a1) { return false; }
    protected void m_5695_() {}
    public void m_87963_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2, float a3) {}
    public void m_5716_(double a0, double a1) {}
    protected void m_7212_(double a0, double a1, double a2, double a3) {}
    protected void m_5697_() {}
    public void m_7691_(double a0, double a1) {}
    public void m_93666_(net.minecraft.network.chat.Component a0) {}
    public boolean m_198029_() { return false; }
    public int m_252754_() { return 0; }
    public int m_252907_() { return 0; }
}
