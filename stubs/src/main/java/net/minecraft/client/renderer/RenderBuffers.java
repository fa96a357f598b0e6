// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer;

public class RenderBuffers {
    public RenderBuffers() {}
    public net.minecraft.client.renderer.MultiBufferSource.BufferSource m_110104_() { return null; }
}
