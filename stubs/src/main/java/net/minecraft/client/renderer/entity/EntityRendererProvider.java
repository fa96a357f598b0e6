// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.entity;

public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
    net.minecraft.client.renderer.entity.EntityRenderer<T> m_174009_(net.minecraft.client.renderer.entity.EntityRendererProvider.Context a0);
    public static class Context {
        public Context() {}
        public net.minecraft.client.renderer.entity.EntityRenderDispatcher m_174022_() { return null; }
        public net.minecraft.client.model.geom.ModelPart m_174023_(net.minecraft.client.model.geom.ModelLayerLocation a0) { return null; }
        public net.minecraft.client.model.geom.EntityModelSet m_174027_() { return null; }
    }
}
