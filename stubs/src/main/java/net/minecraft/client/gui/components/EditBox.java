// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.components;

public class EditBox extends net.minecraft.client.gui.components.AbstractWidget {
    public EditBox() {}
    public EditBox(net.minecraft.client.gui.Font a0, int a1, int a2, int a3, int a4, net.minecraft.network.chat.Component a5) {}
    public void m_94199_(int a0) {}
    public void m_94144_(java.lang.String a0) {}
    public void m_94151_(java.util.function.Consumer<java.lang.String> a0) {}
    public void m_94194_(boolean a0) {}
    public void m_93692_(boolean a0) {}
    public boolean m_94213_() { return false; }
    public java.lang.String m_94155_() { return null; }
    public void m_94182_(boolean a0) {}
    public void m_94202_(int a0) {}
    public void m_94120_() {}
    public void m_257771_(net.minecraft.network.chat.Component a0) {}
    public boolean m_7933_(int a0, int a1, int a2) { return false; }
    public boolean m_5534_(char a0, int a1) { return false; }
    public boolean m_94204_() { return false; }
    public void m_94153_(java.util.function.Predicate<java.lang.String> a0) {}
    public boolean m_6375_(double a0, double a1, int a2) { return false; }
    public void m_94186_(boolean a0) {}
}
