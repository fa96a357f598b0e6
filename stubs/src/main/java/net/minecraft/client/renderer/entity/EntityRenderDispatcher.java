// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
    public EntityRenderDispatcher() {}
    public <E extends net.minecraft.world.entity.Entity> void m_114384_(E a0, double a1, double a2, double a3, float a4, float a5, com.mojang.blaze3d.vertex.PoseStack a6, net.minecraft.client.renderer.MultiBufferSource a7, int a8) {}
    public <T extends net.minecraft.world.entity.Entity> net.minecraft.client.renderer.entity.EntityRenderer<? super T> m_114382_(T a0) { return null; }
    public double m_114471_(net.minecraft.world.entity.Entity a0) { return 0.0; }
    public org.joml.Quaternionf m_253208_() { return null; }
    public int m_114394_(net.minecraft.world.entity.LivingEntity a0, float a1) { return 0; }
    public void m_114473_(boolean a0) {}
    public void m_114468_(boolean a0) {}
}
