// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.texture;

public class TextureManager {
    public TextureManager() {}
    public void m_118513_(net.minecraft.resources.ResourceLocation a0) {}
    public void m_118495_(net.minecraft.resources.ResourceLocation a0, net.minecraft.client.renderer.texture.DynamicTexture a1) {}
    public net.minecraft.client.renderer.texture.AbstractTexture m_118506_(net.minecraft.resources.ResourceLocation a0) { return null; }
    public net.minecraft.resources.ResourceLocation m_118490_(java.lang.String a0, net.minecraft.client.renderer.texture.DynamicTexture a1) { return null; }
}
