// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer;

public class BlockEntityWithoutLevelRenderer {
    public BlockEntityWithoutLevelRenderer() {}
    public BlockEntityWithoutLevelRenderer(net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher a0, net.minecraft.client.model.geom.EntityModelSet a1) {}
    public void m_108829_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.item.ItemDisplayContext a1, com.mojang.blaze3d.vertex.PoseStack a2, net.minecraft.client.renderer.MultiBufferSource a3, int a4, int a5) {}
}
