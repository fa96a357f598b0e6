// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

/**
 * In this stub, every Pre and Post getter gives null or 0, whereas Forge passes the entity being
 * drawn and its render state.
 */
public class RenderLivingEvent extends net.minecraftforge.eventbus.api.Event {
    public RenderLivingEvent() {}
    public static class Post<T, U> extends net.minecraftforge.eventbus.api.Event {
        public Post() {}
        public net.minecraft.world.entity.LivingEntity getEntity() { return null; }
        public com.mojang.blaze3d.vertex.PoseStack getPoseStack() { return null; }
        public net.minecraft.client.renderer.MultiBufferSource getMultiBufferSource() { return null; }
        public int getPackedLight() { return 0; }
    }
    @net.minecraftforge.eventbus.api.Cancelable
    public static class Pre<T, U> extends net.minecraftforge.eventbus.api.Event {
        public Pre() {}
        public net.minecraft.world.entity.LivingEntity getEntity() { return null; }
        public com.mojang.blaze3d.vertex.PoseStack getPoseStack() { return null; }
        public net.minecraft.client.renderer.MultiBufferSource getMultiBufferSource() { return null; }
        public int getPackedLight() { return 0; }
        public float getPartialTick() { return 0.0F; }
    }
}
