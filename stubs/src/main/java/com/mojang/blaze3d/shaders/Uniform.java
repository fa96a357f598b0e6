// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.shaders;

public class Uniform {
    public Uniform() {}
    public void m_5889_(float a0, float a1, float a2) {}
    public void m_85633_() {}
    public void m_200759_(org.joml.Matrix3f a0) {}
    public void m_5985_(java.lang.Object a0) {}
    public void m_7971_(float a0, float a1) {}
    public void m_142617_(int a0) {}
    public void m_5679_(java.lang.Object a0) {}
    public void m_5805_(float a0, float a1, float a2, float a3) {}
}
