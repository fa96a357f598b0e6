// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.model;

/**
 * The wrapped model is ignored and each method returns null, unlike Forge, where this wrapper
 * passes each call on to the model it wraps.
 */
public class BakedModelWrapper<T> {
    public BakedModelWrapper() {}
    public BakedModelWrapper(net.minecraft.client.resources.model.BakedModel a0) {}
    public net.minecraftforge.client.ChunkRenderTypeSet getRenderTypes(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.util.RandomSource a1, net.minecraftforge.client.model.data.ModelData a2) { return null; }
    public java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> m_213637_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.core.Direction a1, net.minecraft.util.RandomSource a2) { return null; }
    public java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> getQuads(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.core.Direction a1, net.minecraft.util.RandomSource a2, net.minecraftforge.client.model.data.ModelData a3, net.minecraft.client.renderer.RenderType a4) { return null; }
    public net.minecraft.client.renderer.texture.TextureAtlasSprite getParticleIcon(net.minecraftforge.client.model.data.ModelData a0) { return null; }
}
