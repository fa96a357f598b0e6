// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRendererProvider<T extends net.minecraft.world.level.block.entity.BlockEntity> {
    net.minecraft.client.renderer.blockentity.BlockEntityRenderer<T> m_173570_(net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider.Context a0);
    public static class Context {
        public Context() {}
        public net.minecraft.client.model.geom.EntityModelSet m_173585_() { return null; }
        public net.minecraft.client.model.geom.ModelPart m_173582_(net.minecraft.client.model.geom.ModelLayerLocation a0) { return null; }
    }
}
