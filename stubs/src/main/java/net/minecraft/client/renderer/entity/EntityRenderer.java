// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.entity;

/**
 * Concrete here, unlike Minecraft's abstract EntityRenderer; every method returns null or false or
 * does nothing.
 */
public class EntityRenderer<T extends net.minecraft.world.entity.Entity> {
    public net.minecraft.client.renderer.entity.EntityRenderDispatcher f_114476_;
    public float f_114477_;
    public EntityRenderer() {}
    public EntityRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context a0) {}
    public net.minecraft.resources.ResourceLocation m_5478_(T a0) { return null; }
    public boolean m_5523_(T a0, net.minecraft.client.renderer.culling.Frustum a1, double a2, double a3, double a4) { return false; }
    public void m_7392_(T a0, float a1, float a2, com.mojang.blaze3d.vertex.PoseStack a3, net.minecraft.client.renderer.MultiBufferSource a4, int a5) {}
    public net.minecraft.client.gui.Font m_114481_() { return null; }
    protected boolean m_6512_(T a0) { return false; }
    protected void m_7649_(T a0, net.minecraft.network.chat.Component a1, com.mojang.blaze3d.vertex.PoseStack a2, net.minecraft.client.renderer.MultiBufferSource a3, int a4) {}
}
