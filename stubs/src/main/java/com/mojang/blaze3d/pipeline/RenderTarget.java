// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    public java.lang.Object f_83920_;
    public RenderTarget() {}
    public int m_83975_() { return 0; }
    public void m_83947_(boolean a0) {}
    public boolean isStencilEnabled() { return false; }
}
