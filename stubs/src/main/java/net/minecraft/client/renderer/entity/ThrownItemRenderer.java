// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.entity;

public class ThrownItemRenderer<T extends net.minecraft.world.entity.Entity> extends net.minecraft.client.renderer.entity.EntityRenderer<T> {
    public ThrownItemRenderer() {}
    public ThrownItemRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context a0) {}
    public ThrownItemRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context a0, float a1, boolean a2) {}
    public void m_7392_(T a0, float a1, float a2, com.mojang.blaze3d.vertex.PoseStack a3, net.minecraft.client.renderer.MultiBufferSource a4, int a5) {}
}
