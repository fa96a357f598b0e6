// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    public Tesselator() {}
    public static com.mojang.blaze3d.vertex.Tesselator m_85913_() { return null; }
    public com.mojang.blaze3d.vertex.BufferBuilder m_85915_() { return null; }
    public void m_85914_() {}
}
