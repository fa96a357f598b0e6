// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.texture;

public class MissingTextureAtlasSprite {
    public MissingTextureAtlasSprite() {}
    public static net.minecraft.resources.ResourceLocation m_118071_() { return null; }
}
