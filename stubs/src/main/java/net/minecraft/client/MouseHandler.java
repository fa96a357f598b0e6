// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client;

public class MouseHandler {
    /** Where the mouse is in the window, in its pixels (the host's client moves it). */
    public double xpos, ypos;
    public MouseHandler() {}
    public boolean m_91560_() { return false; }
    public void m_91601_() {}
    public boolean m_91600_() { return false; }
    public double m_91589_() { return xpos; }
    public double m_91594_() { return ypos; }
}
