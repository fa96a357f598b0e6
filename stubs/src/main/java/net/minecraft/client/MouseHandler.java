// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client;

public class MouseHandler {
    public MouseHandler() {}
    public boolean m_91560_() { return false; }
    public void m_91601_() {}
    public boolean isMouseGrabbed() { return false; }
    public double xpos() { return 0.0; }
    public double ypos() { return 0.0; }
}
