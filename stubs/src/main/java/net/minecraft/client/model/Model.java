// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model;

public class Model {
    public Model() {}
    public Model(java.util.function.Function a0) {}
    public net.minecraft.client.renderer.RenderType m_103119_(net.minecraft.resources.ResourceLocation a0) { return null; }
    public void m_7695_(com.mojang.blaze3d.vertex.PoseStack a0, com.mojang.blaze3d.vertex.VertexConsumer a1, int a2, int a3, float a4, float a5, float a6, float a7) {}
}
