// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.components;

public class Button extends net.minecraft.client.gui.components.events.GuiEventListener {
    public boolean f_93623_;
    public java.lang.Object f_252438_;
    public boolean f_93622_;
    public int f_93618_;
    public int f_93619_;
    public boolean f_93624_;
    public boolean active;
    public Button() {}
    public Button(int a0, int a1, int a2, int a3, net.minecraft.network.chat.Component a4, net.minecraft.client.gui.components.Button.OnPress a5, java.lang.Object a6) {}
    public void m_5691_() {}
    protected void m_87963_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2, float a3) {}
    public boolean m_198029_() { return false; }
    public int m_252754_() { return 0; }
    public int m_252907_() { return 0; }
    public net.minecraft.network.chat.Component m_6035_() { return null; }
    public boolean m_93696_() { return false; }
    public void m_93666_(net.minecraft.network.chat.Component a0) {}
    public static net.minecraft.client.gui.components.Button small(int a0, int a1, int a2, net.minecraft.network.chat.MutableComponent a3, java.util.function.Function a4) { return null; }
    public static net.minecraft.client.gui.components.Button small(int a0, int a1, int a2, net.minecraft.network.chat.Component a3, java.util.function.Consumer a4) { return null; }
    public static net.minecraft.client.gui.components.Button of(int a0, int a1, int a2, net.minecraft.network.chat.MutableComponent a3, java.util.function.Consumer a4) { return null; }
    public static net.minecraft.client.gui.components.Button of(int a0, int a1, int a2, net.minecraft.network.chat.Component a3, java.util.function.Consumer a4) { return null; }
    public static net.minecraft.client.gui.components.Button primary(int a0, int a1, int a2, net.minecraft.network.chat.MutableComponent a3, java.util.function.Consumer a4) { return null; }
    public static net.minecraft.client.gui.components.Button primary(int a0, int a1, int a2, net.minecraft.network.chat.Component a3, java.util.function.Consumer a4) { return null; }
    public static net.minecraft.client.gui.components.Button of(int a0, int a1, int a2, boolean a3, net.minecraft.network.chat.MutableComponent a4, java.lang.Enum a5, java.util.function.Consumer a6) { return null; }
    public static net.minecraft.client.gui.components.Button of(int a0, int a1, int a2, boolean a3, net.minecraft.network.chat.Component a4, java.lang.Enum a5, java.util.function.Consumer a6) { return null; }
    public static net.minecraft.client.gui.components.Button danger(int a0, int a1, int a2, net.minecraft.network.chat.MutableComponent a3, java.util.function.Consumer a4) { return null; }
    public static net.minecraft.client.gui.components.Button danger(int a0, int a1, int a2, net.minecraft.network.chat.Component a3, java.util.function.Consumer a4) { return null; }
    public void m_257544_(java.lang.Object a0) {}
    public static class OnPress {
        public OnPress() {}
    }
}
