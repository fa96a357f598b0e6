// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.components;

public class Button extends net.minecraft.client.gui.components.AbstractButton {
    public static net.minecraft.client.gui.components.Button.CreateNarration f_252438_ = null;
    public Button() {}
    /** What a press does. */
    protected net.minecraft.client.gui.components.Button.OnPress f_93717_;
    public Button(int a0, int a1, int a2, int a3, net.minecraft.network.chat.Component a4, net.minecraft.client.gui.components.Button.OnPress a5, net.minecraft.client.gui.components.Button.CreateNarration a6) {
        super(a0, a1, a2, a3, a4);
        f_93717_ = a5;
    }
    /** A press runs its action. */
    public void m_5691_() { if (f_93717_ != null) f_93717_.m_93750_(this); }
    protected void m_87963_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2, float a3) {}
    public interface OnPress {
        void m_93750_(net.minecraft.client.gui.components.Button a0);
    }
    public interface CreateNarration {
    }
}
