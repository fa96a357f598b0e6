// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.vertex;

public class VertexBuffer {
    public VertexBuffer() {}
    public VertexBuffer(java.lang.Object a0) {}
    public static void m_85931_() {}
    public void close() {}
    public void m_85921_() {}
    public void m_253207_(java.lang.Object a0, java.lang.Object a1, net.minecraft.client.renderer.ShaderInstance a2) {}
    public void m_231221_(java.lang.Object a0) {}
    public static class Usage {
        public static java.lang.Object STATIC = null;
        public static java.lang.Object DYNAMIC = null;
        public Usage() {}
    }
}
