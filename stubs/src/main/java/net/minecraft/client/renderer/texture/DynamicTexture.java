// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
    public DynamicTexture() {}
    public DynamicTexture(com.mojang.blaze3d.platform.NativeImage a0) {}
    public DynamicTexture(int a0, int a1, boolean a2) {}
    public void m_117960_(boolean a0, boolean a1) {}
    public void m_117988_(com.mojang.blaze3d.platform.NativeImage a0) {}
    public void m_117985_() {}
    public void close() {}
    public com.mojang.blaze3d.platform.NativeImage m_117991_() { return null; }
    public void m_117966_() {}
}
