// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.systems;

/**
 * Setters here do nothing and getters give null or 0, unlike Minecraft's RenderSystem, which
 * tracks GL state.
 */
public class RenderSystem {
    public RenderSystem() {}
    public static void setShader(java.util.function.Function a0) {}
    public static void setShader(java.util.function.Supplier a0) {}
    public static void enableBlend() {}
    public static void defaultBlendFunc() {}
    public static void disableCull() {}
    public static void depthMask(boolean a0) {}
    public static void enableCull() {}
    public static void disableBlend() {}
    public static void activeTexture(int a0) {}
    public static void setShaderTexture(int a0, net.minecraft.resources.ResourceLocation a1) {}
    public static void enableDepthTest() {}
    public static java.lang.Object getShaderTexture(int a0) { return null; }
    public static java.lang.Object getShaderFogStart() { return null; }
    public static java.lang.Object getShaderFogEnd() { return null; }
    public static float[] getShaderFogColor() { return null; }
    public static void disableDepthTest() {}
    public static void setShaderColor(float a0, float a1, float a2, float a3) {}
    public static net.minecraft.client.renderer.ShaderInstance getShader() { return null; }
    /**
     * Never throws here, whereas Minecraft's version fails when called off the render thread.
     */
    public static void assertOnRenderThread() {}
    /**
     * Gives 0, while Minecraft reports the largest texture size the GL driver accepts.
     */
    public static int maxSupportedTextureSize() { return 0; }
    public static org.joml.Matrix3f getInverseViewRotationMatrix() { return null; }
    public static void blendEquation(int a0) {}
    public static void backupProjectionMatrix() {}
    public static void restoreProjectionMatrix() {}
    public static void setProjectionMatrix(org.joml.Matrix4f a0, com.mojang.blaze3d.vertex.VertexSorting a1) {}
    public static com.mojang.blaze3d.vertex.VertexSorting getVertexSorting() { return null; }
    public static void blendFunc(int a0, int a1) {}
    public static void depthFunc(int a0) {}
    public static void setupShaderLights(net.minecraft.client.renderer.ShaderInstance a0) {}
    public static java.lang.Object getModelViewMatrix() { return null; }
    public static java.lang.Object getProjectionMatrix() { return null; }
    public static java.lang.Object getShaderColor() { return null; }
    public static com.mojang.blaze3d.shaders.FogShape getShaderFogShape() { return null; }
    public static void bindTexture(int a0) {}
    public static void blendFuncSeparate(java.lang.Object a0, java.lang.Object a1, int a2, java.lang.Object a3) {}
    public static com.mojang.blaze3d.systems.RenderSystem.AutoStorageIndexBuffer getSequentialBuffer(java.lang.Object a0) { return null; }
    public static class AutoStorageIndexBuffer {
        public AutoStorageIndexBuffer() {}
        public void m_221946_(int a0) {}
        public com.mojang.blaze3d.vertex.VertexFormat.IndexType m_157483_() { return null; }
    }
}
