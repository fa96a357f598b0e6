// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.block;

/**
 * The model getter gives null, where the game gives the state's baked model, and the render
 * methods draw nothing.
 */
public class BlockRenderDispatcher {
    public BlockRenderDispatcher() {}
    public net.minecraft.client.resources.model.BakedModel m_110910_(net.minecraft.world.level.block.state.BlockState a0) { return null; }
    public void m_110912_(net.minecraft.world.level.block.state.BlockState a0, com.mojang.blaze3d.vertex.PoseStack a1, net.minecraft.client.renderer.MultiBufferSource a2, int a3, int a4) {}
    public void renderBatched(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.core.BlockPos a1, net.minecraft.client.multiplayer.ClientLevel a2, com.mojang.blaze3d.vertex.PoseStack a3, com.mojang.blaze3d.vertex.BufferBuilder a4, boolean a5, net.minecraft.util.RandomSource a6, net.minecraftforge.client.model.data.ModelData a7, net.minecraft.client.renderer.RenderType a8) {}
    public java.lang.Object m_110937_() { return null; }
    public net.minecraft.client.renderer.block.BlockModelShaper m_110907_() { return null; }
    public void renderSingleBlock(net.minecraft.world.level.block.state.BlockState a0, com.mojang.blaze3d.vertex.PoseStack a1, net.minecraft.client.renderer.MultiBufferSource.BufferSource a2, int a3, int a4, net.minecraftforge.client.model.data.ModelData a5, java.lang.Object a6) {}
}
