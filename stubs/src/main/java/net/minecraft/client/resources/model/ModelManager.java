// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.resources.model;

public class ModelManager {
    public ModelManager() {}
    public net.minecraft.client.renderer.texture.TextureAtlas m_119428_(net.minecraft.resources.ResourceLocation a0) { return null; }
    public net.minecraft.client.renderer.block.BlockModelShaper m_119430_() { return null; }
    public net.minecraft.client.resources.model.BakedModel getModel(net.minecraft.resources.ResourceLocation a0) { return null; }
    public net.minecraft.client.resources.model.BakedModel m_119409_() { return null; }
}
