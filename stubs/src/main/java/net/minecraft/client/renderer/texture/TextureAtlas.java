// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
    public static net.minecraft.resources.ResourceLocation f_118259_ = null;
    public TextureAtlas() {}
    public net.minecraft.client.renderer.texture.TextureAtlasSprite m_118316_(net.minecraft.resources.ResourceLocation a0) { return null; }
}
