// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer;

/**
 * Nested OverworldEffects extends nothing here, unlike the game's, which extends this class; the
 * sky type getter gives null.
 */
public class DimensionSpecialEffects {
    public DimensionSpecialEffects() {}
    public net.minecraft.client.renderer.DimensionSpecialEffects.SkyType m_108883_() { return null; }
    public float[] m_7518_(float a0, float a1) { return null; }
    public enum SkyType {
        NORMAL
    }
    public static class OverworldEffects {
        public OverworldEffects() {}
        public boolean renderSky(net.minecraft.client.multiplayer.ClientLevel a0, int a1, float a2, com.mojang.blaze3d.vertex.PoseStack a3, net.minecraft.client.Camera a4, org.joml.Matrix4f a5, boolean a6, java.lang.Runnable a7) { return false; }
        public boolean renderSnowAndRain(net.minecraft.client.multiplayer.ClientLevel a0, int a1, float a2, net.minecraft.client.renderer.LightTexture a3, double a4, double a5, double a6) { return false; }
        public boolean tickRain(net.minecraft.client.multiplayer.ClientLevel a0, int a1, net.minecraft.client.Camera a2) { return false; }
        public boolean renderClouds(net.minecraft.client.multiplayer.ClientLevel a0, int a1, float a2, com.mojang.blaze3d.vertex.PoseStack a3, double a4, double a5, double a6, org.joml.Matrix4f a7) { return false; }
    }
}
