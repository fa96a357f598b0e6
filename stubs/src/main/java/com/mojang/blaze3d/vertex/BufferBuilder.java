// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements com.mojang.blaze3d.vertex.VertexConsumer {
    public BufferBuilder() {}
    public BufferBuilder(int a0) {}
    public com.mojang.blaze3d.vertex.BufferBuilder.RenderedBuffer m_231175_() { return null; }
    public void m_166779_(java.lang.Object a0, java.lang.Object a1) {}
    public static class RenderedBuffer {
        public RenderedBuffer() {}
        public boolean m_231199_() { return false; }
        public void m_231200_() {}
    }
}
