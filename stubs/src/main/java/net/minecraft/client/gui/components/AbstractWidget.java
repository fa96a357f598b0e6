// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.components;

public class AbstractWidget implements net.minecraft.client.gui.components.events.GuiEventListener, net.minecraft.client.gui.components.Renderable {
    public boolean f_93624_;
    public boolean f_93623_;
    public int f_93618_;
    public int f_93619_;
    public boolean f_93622_;
    public AbstractWidget() {}
    public AbstractWidget(int a0, int a1, int a2, int a3, net.minecraft.network.chat.Component a4) {}
    public void m_253211_(int a0) {}
    public void m_88315_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2, float a3) {}
    public void m_5716_(double a0, double a1) {}
    protected void m_87963_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2, float a3) {}
    protected void m_168797_(net.minecraft.client.gui.narration.NarrationElementOutput a0) {}
    public boolean m_198029_() { return false; }
    public int m_252754_() { return 0; }
    public int m_252907_() { return 0; }
    public void m_168802_(net.minecraft.client.gui.narration.NarrationElementOutput a0) {}
    public void m_93666_(net.minecraft.network.chat.Component a0) {}
    public int m_5711_() { return 0; }
    public int m_93694_() { return 0; }
    protected void m_7435_(net.minecraft.client.sounds.SoundManager a0) {}
    public net.minecraft.network.chat.Component m_6035_() { return null; }
    public boolean m_142518_() { return false; }
    public boolean m_274382_() { return false; }
    public boolean m_93696_() { return false; }
    public void m_93674_(int a0) {}
    public void setHeight(int a0) {}
    public void m_252865_(int a0) {}
    public void m_257544_(java.lang.Object a0) {}
}
