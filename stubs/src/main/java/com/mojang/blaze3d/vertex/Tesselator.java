// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    /** The game's one tesselator, whose builder takes the vertices (nothing is drawn here). */
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder();
    public Tesselator() {}
    public static com.mojang.blaze3d.vertex.Tesselator m_85913_() { return INSTANCE; }
    public com.mojang.blaze3d.vertex.BufferBuilder m_85915_() { return builder; }
    public void m_85914_() {}
}
