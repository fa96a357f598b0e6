// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.entity;

public class EntityRendererProvider {
    public EntityRendererProvider() {}
    public static class Context {
        public Context() {}
        public net.minecraft.client.renderer.entity.EntityRenderDispatcher m_174022_() { return null; }
        public net.minecraft.client.model.geom.ModelPart m_174023_(net.minecraft.client.model.geom.ModelLayerLocation a0) { return null; }
        public net.minecraft.client.model.geom.EntityModelSet m_174027_() { return null; }
    }
}
