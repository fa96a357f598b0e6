// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
    public BlockEntityRenderDispatcher() {}
    public void m_112272_(net.minecraft.world.level.block.entity.ChestBlockEntity a0, com.mojang.blaze3d.vertex.PoseStack a1, net.minecraft.client.renderer.MultiBufferSource a2, int a3, int a4) {}
}
