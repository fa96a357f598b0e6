// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    default com.mojang.blaze3d.vertex.VertexConsumer m_6299_(net.minecraft.client.renderer.RenderType a0) { return null; }
    public static class BufferSource implements net.minecraft.client.renderer.MultiBufferSource {
        public BufferSource() {}
        public void m_109911_() {}
        public com.mojang.blaze3d.vertex.VertexConsumer m_6299_(net.minecraft.client.renderer.RenderType a0) { return null; }
        public void m_109912_(net.minecraft.client.renderer.RenderType a0) {}
    }
}
