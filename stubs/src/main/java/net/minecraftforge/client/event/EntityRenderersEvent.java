// Stand-in for Forge's EntityRenderersEvent (host class; no registry serves Forge): records the renderer providers and layer definitions the mod registers; nothing is drawn.
package net.minecraftforge.client.event;

/**
 * Unlike Forge, the nested events here extend Event directly rather than this class.
 */
public class EntityRenderersEvent extends net.minecraftforge.eventbus.api.Event {
    public EntityRenderersEvent() {}
    public static class RegisterRenderers extends net.minecraftforge.eventbus.api.Event {
        private final java.util.Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRendererProvider<?>> entityRenderers = new java.util.LinkedHashMap<>();
        private final java.util.Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<?>> blockEntityRenderers = new java.util.LinkedHashMap<>();
        public RegisterRenderers() {}
        /**
         * Both register methods only put the provider in this event's map, whereas Forge hands it
         * to the game's renderer registries.
         */
        public <T extends net.minecraft.world.level.block.entity.BlockEntity> void registerBlockEntityRenderer(net.minecraft.world.level.block.entity.BlockEntityType<? extends T> a0, net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<T> a1) { blockEntityRenderers.put(a0, a1); }
        public <T extends net.minecraft.world.entity.Entity> void registerEntityRenderer(net.minecraft.world.entity.EntityType<? extends T> a0, net.minecraft.client.renderer.entity.EntityRendererProvider<T> a1) { entityRenderers.put(a0, a1); }
        /** The renderer provider per entity type (read by the host; the last registration for a type wins). */
        public java.util.Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRendererProvider<?>> getEntityRenderers() { return entityRenderers; }
        /** The renderer provider per block-entity type (read by the host). */
        public java.util.Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<?>> getBlockEntityRenderers() { return blockEntityRenderers; }
    }
    public static class RegisterLayerDefinitions extends net.minecraftforge.eventbus.api.Event {
        private final java.util.Map<net.minecraft.client.model.geom.ModelLayerLocation, java.util.function.Supplier> layers = new java.util.LinkedHashMap<>();
        public RegisterLayerDefinitions() {}
        public void registerLayerDefinition(net.minecraft.client.model.geom.ModelLayerLocation a0, java.util.function.Supplier a1) { layers.put(a0, a1); }
        /** The layer definition supplier per model layer (read by the host). */
        public java.util.Map<net.minecraft.client.model.geom.ModelLayerLocation, java.util.function.Supplier> getLayerDefinitions() { return layers; }
    }
    public static class AddLayers extends net.minecraftforge.eventbus.api.Event {
        public AddLayers() {}
        /**
         * Every AddLayers getter gives null in this stub, whereas Forge gives the skin names,
         * their renderers, the model set and the renderer of an entity type.
         */
        public java.util.List<java.lang.String> getSkins() { return null; }
        public net.minecraft.client.renderer.entity.LivingEntityRenderer<net.minecraft.client.player.AbstractClientPlayer, net.minecraft.client.model.HumanoidModel<net.minecraft.client.player.AbstractClientPlayer>> getSkin(java.lang.String a0) { return null; }
        public net.minecraft.client.model.geom.EntityModelSet getEntityModels() { return null; }
        public net.minecraft.client.renderer.entity.LivingEntityRenderer getRenderer(net.minecraft.world.entity.EntityType a0) { return null; }
    }
}
