// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.block;

public class BlockModelShaper {
    public BlockModelShaper() {}
    public net.minecraft.client.resources.model.BakedModel m_110893_(net.minecraft.world.level.block.state.BlockState a0) { return null; }
    public net.minecraft.client.renderer.texture.TextureAtlasSprite m_110882_(net.minecraft.world.level.block.state.BlockState a0) { return null; }
    public static net.minecraft.client.resources.model.ModelResourceLocation m_110895_(net.minecraft.world.level.block.state.BlockState a0) { return null; }
}
