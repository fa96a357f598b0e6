// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer<T extends net.minecraft.world.entity.Entity, U extends net.minecraft.client.model.EntityModel<T>> {
    public net.minecraft.client.model.HumanoidModel<?> armorModel;
    public RenderLayer() {}
    public RenderLayer(net.minecraft.client.renderer.entity.RenderLayerParent<T, U> a0) {}
    public void m_6494_(com.mojang.blaze3d.vertex.PoseStack a0, net.minecraft.client.renderer.MultiBufferSource a1, int a2, T a3, float a4, float a5, float a6, float a7, float a8, float a9) {}
    public U m_117386_() { return null; }
    public net.minecraft.resources.ResourceLocation m_117347_(T a0) { return null; }
}
