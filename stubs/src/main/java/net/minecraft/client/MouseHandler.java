// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client;

public class MouseHandler {
    public MouseHandler() {}
    public boolean m_91560_() { return false; }
    public void m_91601_() {}
    public boolean m_91600_() { return false; }
    public double m_91589_() { return 0.0; }
    public double m_91594_() { return 0.0; }
}
