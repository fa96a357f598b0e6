// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
    public AbstractTexture() {}
    public void m_117966_() {}
    public int m_117963_() { return 0; }
    public void m_117960_(boolean a0, boolean a1) {}
}
