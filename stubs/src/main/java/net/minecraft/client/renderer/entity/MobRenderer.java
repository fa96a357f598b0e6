// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.entity;

public class MobRenderer<T, U> {
    public net.minecraft.client.renderer.entity.EntityRenderDispatcher f_114476_;
    public java.util.Collection<? extends java.lang.Object> f_115291_;
    public MobRenderer() {}
    public MobRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context a0, java.lang.Object a1, float a2) {}
    public net.minecraft.resources.ResourceLocation m_5478_(T a0) { return null; }
    protected void m_7546_(T a0, com.mojang.blaze3d.vertex.PoseStack a1, float a2) {}
    protected float m_6441_(T a0) { return 0.0F; }
    public void m_7392_(T a0, float a1, float a2, com.mojang.blaze3d.vertex.PoseStack a3, net.minecraft.client.renderer.MultiBufferSource a4, int a5) {}
    protected void m_7523_(T a0, com.mojang.blaze3d.vertex.PoseStack a1, float a2, float a3, float a4) {}
    public boolean m_5523_(T a0, net.minecraft.client.renderer.culling.Frustum a1, double a2, double a3, double a4) { return false; }
    protected boolean m_6512_(T a0) { return false; }
    protected void m_7649_(T a0, net.minecraft.network.chat.Component a1, com.mojang.blaze3d.vertex.PoseStack a2, net.minecraft.client.renderer.MultiBufferSource a3, int a4) {}
    public net.minecraft.client.gui.Font m_114481_() { return null; }
    public net.minecraft.client.model.EntityModel<?> m_7200_() { return null; }
}
