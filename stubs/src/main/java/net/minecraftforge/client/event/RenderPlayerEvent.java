// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class RenderPlayerEvent extends net.minecraftforge.eventbus.api.Event {
    public RenderPlayerEvent() {}
    @net.minecraftforge.eventbus.api.Cancelable
    public static class Pre extends net.minecraftforge.eventbus.api.Event {
        public Pre() {}
        public net.minecraft.world.entity.player.Player getEntity() { return null; }
        public float getPartialTick() { return 0.0F; }
        public com.mojang.blaze3d.vertex.PoseStack getPoseStack() { return null; }
        public net.minecraft.client.renderer.MultiBufferSource getMultiBufferSource() { return null; }
        public int getPackedLight() { return 0; }
        public net.minecraft.client.renderer.entity.LivingEntityRenderer getRenderer() { return null; }
    }
}
