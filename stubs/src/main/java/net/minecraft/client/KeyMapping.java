// Stand-in for Minecraft's KeyMapping (host class; no registry serves Minecraft): a named key binding; keeps its name, no input is read.
package net.minecraft.client;

public class KeyMapping {
    private java.lang.String name;
    public KeyMapping() {}
    public KeyMapping(java.lang.String a0, java.lang.Object a1, int a2, java.lang.String a3) { this.name = a0; }
    public boolean m_90859_() { return false; }
    public void m_7249_(boolean a0) {}
    public com.mojang.blaze3d.platform.InputConstants.Key getKey() { return null; }
    public com.mojang.blaze3d.platform.InputConstants.Key m_90861_() { return null; }
    public static void m_90854_() {}
    public boolean m_90857_() { return false; }
    public net.minecraft.network.chat.Component m_90863_() { return null; }
    public boolean m_90832_(int a0, int a1) { return false; }
    public static void m_90835_(com.mojang.blaze3d.platform.InputConstants.Key a0) {}
    public void m_90848_(com.mojang.blaze3d.platform.InputConstants.Key a0) {}
    public java.lang.String m_90860_() { return name; }
}
