// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer;

public class PanoramaRenderer {
    public PanoramaRenderer() {}
    public void m_110003_(float a0, float a1) {}
    public PanoramaRenderer(net.minecraft.client.renderer.CubeMap a0) {}
}
