// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.screens;

public class FaviconTexture {
    public FaviconTexture() {}
    public void m_289218_() {}
    public void close() {}
    public java.lang.Object m_289196_() { return null; }
    /** forServer: a server's favicon texture (nothing is uploaded here; its close works). */
    public static net.minecraft.client.gui.screens.FaviconTexture m_289187_(java.lang.Object a0, java.lang.String a1) { return new FaviconTexture(); }
    public void m_289201_(java.lang.Object a0) {}
}
