// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.resources.model;

/**
 * A class here, though Minecraft's BakedModel is an interface; every method returns null or false,
 * so quads, transforms and sprites are never available.
 */
public class BakedModel {
    public BakedModel() {}
    public net.minecraft.client.renderer.block.model.ItemTransforms m_7442_() { return null; }
    public boolean m_7521_() { return false; }
    public net.minecraft.client.renderer.texture.TextureAtlasSprite m_6160_() { return null; }
    public java.util.List<net.minecraft.client.renderer.RenderType> getRenderTypes(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.util.RandomSource a1, net.minecraftforge.client.model.data.ModelData a2) { return null; }
    public java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> m_213637_(java.lang.Object a0, java.lang.Object a1, net.minecraft.util.RandomSource a2) { return null; }
    public net.minecraft.client.resources.model.BakedModel applyTransform(net.minecraft.world.item.ItemDisplayContext a0, com.mojang.blaze3d.vertex.PoseStack a1, boolean a2) { return null; }
    public java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> getQuads(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.core.Direction a1, net.minecraft.util.RandomSource a2, net.minecraftforge.client.model.data.ModelData a3, java.lang.Object a4) { return null; }
    public net.minecraft.client.renderer.texture.TextureAtlasSprite getParticleIcon(net.minecraftforge.client.model.data.ModelData a0) { return null; }
}
