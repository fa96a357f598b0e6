// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements com.mojang.blaze3d.vertex.VertexConsumer {
    public BufferBuilder() {}
    public BufferBuilder(int a0) {}
    public com.mojang.blaze3d.vertex.VertexConsumer m_252986_(org.joml.Matrix4f a0, float a1, float a2, float a3) { return null; }
    public com.mojang.blaze3d.vertex.BufferBuilder.RenderedBuffer m_231175_() { return null; }
    public com.mojang.blaze3d.vertex.VertexConsumer m_5483_(double a0, double a1, double a2) { return null; }
    public void m_166779_(java.lang.Object a0, java.lang.Object a1) {}
    public static class RenderedBuffer {
        public RenderedBuffer() {}
        public boolean m_231199_() { return false; }
        public void m_231200_() {}
    }
}
