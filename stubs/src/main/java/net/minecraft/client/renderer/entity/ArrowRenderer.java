// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.entity;

public class ArrowRenderer<T> {
    public ArrowRenderer() {}
    public ArrowRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context a0) {}
    public net.minecraft.resources.ResourceLocation m_5478_(T a0) { return null; }
}
