// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.model.pipeline;

public class QuadBakingVertexConsumer {
    public QuadBakingVertexConsumer() {}
    public QuadBakingVertexConsumer(java.util.function.Consumer<net.minecraft.client.renderer.block.model.BakedQuad> a0) {}
    public void setShade(boolean a0) {}
    public void setHasAmbientOcclusion(boolean a0) {}
    public void setTintIndex(int a0) {}
    public void setSprite(net.minecraft.client.renderer.texture.TextureAtlasSprite a0) {}
    public com.mojang.blaze3d.vertex.VertexConsumer m_5483_(float a0, float a1, float a2) { return null; }
    public void setDirection(java.lang.Object a0) {}
}
