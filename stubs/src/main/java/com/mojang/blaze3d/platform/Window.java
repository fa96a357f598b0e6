// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.platform;

public class Window {
    public Window() {}
    public long m_85439_() { return 0L; }
    public int m_85445_() { return 0; }
    public int m_85446_() { return 0; }
    public java.lang.Object m_85441_() { return null; }
    public java.lang.Object m_85442_() { return null; }
    public void m_85409_(boolean a0) {}
    public double m_85449_() { return 0.0; }
    public boolean m_85440_() { return false; }
}
