// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.vertex;

/**
 * Every method here is a default that ignores its arguments and records no vertex, returning this
 * where it returns anything, whereas the game's consumers store each value they are given.
 */
public interface VertexConsumer {
    default com.mojang.blaze3d.vertex.VertexConsumer m_5483_(double a0, double a1, double a2) { return this; }
    default com.mojang.blaze3d.vertex.VertexConsumer m_252986_(org.joml.Matrix4f a0, float a1, float a2, float a3) { return this; }
    default com.mojang.blaze3d.vertex.VertexConsumer m_6122_(int a0, int a1, int a2, int a3) { return this; }
    default com.mojang.blaze3d.vertex.VertexConsumer m_7421_(float a0, float a1) { return this; }
    default com.mojang.blaze3d.vertex.VertexConsumer m_7122_(int a0, int a1) { return this; }
    default com.mojang.blaze3d.vertex.VertexConsumer m_7120_(int a0, int a1) { return this; }
    default com.mojang.blaze3d.vertex.VertexConsumer m_5601_(float a0, float a1, float a2) { return this; }
    default void m_5752_() {}
    default void m_7404_(int a0, int a1, int a2, int a3) {}
    default void m_141991_() {}
    default void m_5954_(float a0, float a1, float a2, float a3, float a4, float a5, float a6, float a7, float a8, int a9, int a10, float a11, float a12, float a13) {}
    default com.mojang.blaze3d.vertex.VertexConsumer m_85950_(java.lang.Object a0, java.lang.Object a1, java.lang.Object a2, float a3) { return this; }
    default com.mojang.blaze3d.vertex.VertexConsumer m_85969_(int a0) { return this; }
    default com.mojang.blaze3d.vertex.VertexConsumer m_252939_(org.joml.Matrix3f a0, float a1, float a2, float a3) { return this; }
    default com.mojang.blaze3d.vertex.VertexConsumer m_86008_(int a0) { return this; }
    default void putBulkData(java.lang.Object a0, net.minecraft.client.renderer.block.model.BakedQuad a1, float a2, float a3, float a4, float a5, int a6, int a7, boolean a8) {}
}
