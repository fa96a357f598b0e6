// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    public int f_83917_;
    public int f_83918_;
    public int f_83920_;
    public RenderTarget() {}
    public int m_83975_() { return 0; }
    public void m_83947_(boolean a0) {}
    public boolean isStencilEnabled() { return false; }
    public void m_83931_(float a0, float a1, float a2, float a3) {}
    public void m_83950_(int a0, int a1, boolean a2) {}
    public void m_83936_(int a0) {}
    public void m_83930_() {}
    public int m_83980_() { return 0; }
    public void m_83941_(int a0, int a1, boolean a2) {}
    public void m_83954_(boolean a0) {}
    public void m_83957_(int a0, int a1, boolean a2) {}
}
