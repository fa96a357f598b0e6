// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.entity;

/**
 * Draws nothing and returns null models and buffers here, unlike Minecraft's ItemRenderer, which
 * renders stacks through baked models.
 */
public class ItemRenderer {
    public ItemRenderer() {}
    public void m_269128_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.item.ItemDisplayContext a1, int a2, int a3, com.mojang.blaze3d.vertex.PoseStack a4, net.minecraft.client.renderer.MultiBufferSource a5, net.minecraft.world.level.Level a6, int a7) {}
    public net.minecraft.client.resources.model.BakedModel m_174264_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.Level a1, java.lang.Object a2, int a3) { return null; }
    public void m_115143_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.item.ItemDisplayContext a1, boolean a2, com.mojang.blaze3d.vertex.PoseStack a3, java.lang.Record a4, int a5, int a6, net.minecraft.client.resources.model.BakedModel a7) {}
    public static com.mojang.blaze3d.vertex.VertexConsumer m_115184_(net.minecraft.client.renderer.MultiBufferSource a0, java.lang.Object a1, boolean a2, java.lang.Object a3) { return null; }
}
