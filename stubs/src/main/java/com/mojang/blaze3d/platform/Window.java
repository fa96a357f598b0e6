// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.platform;

public class Window {
    public Window() {}
    public long m_85439_() { return 0L; }
    /** The GUI-scaled width and height: the game's default 854x480 window at its automatic GUI scale (2). */
    public int m_85445_() { return 427; }
    public int m_85446_() { return 240; }
    public java.lang.Object m_85441_() { return null; }
    public java.lang.Object m_85442_() { return null; }
    public void m_85409_(boolean a0) {}
    public double m_85449_() { return 2.0; }
    public boolean m_85440_() { return false; }
}
