// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    public TextureAtlasSprite() {}
    public float m_118409_() { return 0.0F; }
    public float m_118410_() { return 0.0F; }
    public float m_118411_() { return 0.0F; }
    public float m_118412_() { return 0.0F; }
    public net.minecraft.client.renderer.texture.SpriteContents m_245424_() { return null; }
    public java.lang.Object m_247685_() { return null; }
    public float m_118367_(float a0) { return 0.0F; }
    public float m_118393_(float a0) { return 0.0F; }
}
