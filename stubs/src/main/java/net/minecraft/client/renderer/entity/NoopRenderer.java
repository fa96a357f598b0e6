// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.entity;

public class NoopRenderer<T extends net.minecraft.world.entity.Entity> extends net.minecraft.client.renderer.entity.EntityRenderer<T> {
    public NoopRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context a0) {}
}
