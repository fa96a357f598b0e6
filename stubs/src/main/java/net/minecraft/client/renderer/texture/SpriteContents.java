// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.texture;

public class SpriteContents {
    public SpriteContents() {}
    public net.minecraft.resources.ResourceLocation m_246162_() { return null; }
    public com.mojang.blaze3d.platform.NativeImage getOriginalImage() { return null; }
    public int m_246492_() { return 0; }
    public int m_245330_() { return 0; }
    public boolean m_245970_(int a0, int a1, int a2) { return false; }
}
