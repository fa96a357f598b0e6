// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

/**
 * Every getter here gives null or 0, unlike Forge, which passes the current stage, pose stack,
 * camera, partial tick, projection and frustum.
 */
public class RenderLevelStageEvent extends net.minecraftforge.eventbus.api.Event {
    public RenderLevelStageEvent() {}
    public net.minecraftforge.client.event.RenderLevelStageEvent.Stage getStage() { return null; }
    public com.mojang.blaze3d.vertex.PoseStack getPoseStack() { return null; }
    public net.minecraft.client.Camera getCamera() { return null; }
    public float getPartialTick() { return 0.0F; }
    public org.joml.Matrix4f getProjectionMatrix() { return null; }
    public net.minecraft.client.renderer.culling.Frustum getFrustum() { return null; }
    public static class Stage extends net.minecraftforge.eventbus.api.Event {
        /**
         * Every stage constant is null in this stub, so a check such as getStage() ==
         * Stage.AFTER_SKY holds for all of them.
         */
        public static net.minecraftforge.client.event.RenderLevelStageEvent.Stage AFTER_SKY = null;
        public static net.minecraftforge.client.event.RenderLevelStageEvent.Stage AFTER_SOLID_BLOCKS = null;
        public static net.minecraftforge.client.event.RenderLevelStageEvent.Stage AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS = null;
        public static net.minecraftforge.client.event.RenderLevelStageEvent.Stage AFTER_CUTOUT_BLOCKS = null;
        public static net.minecraftforge.client.event.RenderLevelStageEvent.Stage AFTER_ENTITIES = null;
        public static net.minecraftforge.client.event.RenderLevelStageEvent.Stage AFTER_BLOCK_ENTITIES = null;
        public static net.minecraftforge.client.event.RenderLevelStageEvent.Stage AFTER_PARTICLES = null;
        public static net.minecraftforge.client.event.RenderLevelStageEvent.Stage AFTER_TRANSLUCENT_BLOCKS = null;
        public static net.minecraftforge.client.event.RenderLevelStageEvent.Stage AFTER_LEVEL = null;
        public Stage() {}
    }
}
