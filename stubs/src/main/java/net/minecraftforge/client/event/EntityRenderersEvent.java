// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class EntityRenderersEvent extends net.minecraftforge.eventbus.api.Event {
    public EntityRenderersEvent() {}
    public static class RegisterRenderers extends net.minecraftforge.eventbus.api.Event {
        public RegisterRenderers() {}
        public <T extends net.minecraft.world.level.block.entity.BlockEntity> void registerBlockEntityRenderer(net.minecraft.world.level.block.entity.BlockEntityType<? extends T> a0, net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<T> a1) {}
        public <T extends net.minecraft.world.entity.Entity> void registerEntityRenderer(net.minecraft.world.entity.EntityType<? extends T> a0, net.minecraft.client.renderer.entity.EntityRendererProvider<T> a1) {}
    }
    public static class RegisterLayerDefinitions extends net.minecraftforge.eventbus.api.Event {
        public RegisterLayerDefinitions() {}
        public void registerLayerDefinition(net.minecraft.client.model.geom.ModelLayerLocation a0, java.util.function.Supplier a1) {}
    }
    public static class AddLayers extends net.minecraftforge.eventbus.api.Event {
        public AddLayers() {}
        public java.util.List<java.lang.String> getSkins() { return null; }
        public net.minecraft.client.renderer.entity.LivingEntityRenderer<net.minecraft.client.player.AbstractClientPlayer, net.minecraft.client.model.HumanoidModel<net.minecraft.client.player.AbstractClientPlayer>> getSkin(java.lang.String a0) { return null; }
        public net.minecraft.client.model.geom.EntityModelSet getEntityModels() { return null; }
        public net.minecraft.client.renderer.entity.LivingEntityRenderer getRenderer(net.minecraft.world.entity.EntityType a0) { return null; }
    }
}
