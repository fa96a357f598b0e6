// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.entity;

public class MobRenderer<T extends net.minecraft.world.entity.Mob, U extends net.minecraft.client.model.EntityModel<T>> extends net.minecraft.client.renderer.entity.LivingEntityRenderer<T, U> {
    public MobRenderer() {}
    public MobRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context a0, U a1, float a2) {}
}
