// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.entity;

public interface RenderLayerParent<T extends net.minecraft.world.entity.Entity, U extends net.minecraft.client.model.EntityModel<T>> {
    U m_7200_();
    net.minecraft.resources.ResourceLocation m_5478_(T a0);
}
