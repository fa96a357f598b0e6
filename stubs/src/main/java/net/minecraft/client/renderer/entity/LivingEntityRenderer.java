// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.entity;

/**
 * Concrete here, unlike Minecraft's abstract LivingEntityRenderer; its layer list stays null, and
 * every method is empty or returns null or zero.
 */
public class LivingEntityRenderer<T extends net.minecraft.world.entity.LivingEntity, U extends net.minecraft.client.model.EntityModel<T>> extends net.minecraft.client.renderer.entity.EntityRenderer<T> implements net.minecraft.client.renderer.entity.RenderLayerParent<T, U> {
    protected U f_115290_;
    protected java.util.List<net.minecraft.client.renderer.entity.layers.RenderLayer<T, U>> f_115291_;
    public LivingEntityRenderer() {}
    public LivingEntityRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context a0, U a1, float a2) {}
    public static int m_115338_(net.minecraft.world.entity.LivingEntity a0, float a1) { return 0; }
    public void m_115326_(net.minecraft.client.renderer.entity.layers.RenderLayer<T, U> a0) {}
    public U m_7200_() { return null; }
    public net.minecraft.resources.ResourceLocation m_5478_(T a0) { return null; }
    protected void m_7523_(T a0, com.mojang.blaze3d.vertex.PoseStack a1, float a2, float a3, float a4) {}
    protected void m_7546_(T a0, com.mojang.blaze3d.vertex.PoseStack a1, float a2) {}
    protected float m_6441_(T a0) { return 0.0F; }
    public void m_7392_(T a0, float a1, float a2, com.mojang.blaze3d.vertex.PoseStack a3, net.minecraft.client.renderer.MultiBufferSource a4, int a5) {}
}
