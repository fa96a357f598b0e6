// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer<T, U> {
    public net.minecraft.client.model.HumanoidModel<?> armorModel;
    public RenderLayer() {}
    public RenderLayer(java.lang.Object a0) {}
    public void m_6494_(com.mojang.blaze3d.vertex.PoseStack a0, net.minecraft.client.renderer.MultiBufferSource a1, int a2, T a3, float a4, float a5, float a6, float a7, float a8, float a9) {}
    public net.minecraft.client.model.ArmedModel m_117386_() { return null; }
    public net.minecraft.resources.ResourceLocation m_117347_(net.minecraft.world.entity.LivingEntity a0) { return null; }
}
