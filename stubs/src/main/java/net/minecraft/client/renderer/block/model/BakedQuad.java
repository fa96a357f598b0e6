// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
    public BakedQuad() {}
    public net.minecraft.client.renderer.texture.TextureAtlasSprite m_173410_() { return null; }
    public boolean m_111304_() { return false; }
    public int m_111305_() { return 0; }
    public int[] m_111303_() { return null; }
    public net.minecraft.core.Direction m_111306_() { return null; }
}
