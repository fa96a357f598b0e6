// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model;

public class ElytraModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.AgeableListModel<T> {
    public ElytraModel() {}
    public ElytraModel(net.minecraft.client.model.geom.ModelPart a0) {}
    public void m_6973_(T a0, float a1, float a2, float a3, float a4, float a5) {}
    public void m_7695_(com.mojang.blaze3d.vertex.PoseStack a0, com.mojang.blaze3d.vertex.VertexConsumer a1, int a2, int a3, float a4, float a5, float a6, float a7) {}
}
