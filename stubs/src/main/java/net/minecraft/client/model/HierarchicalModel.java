// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model;

public class HierarchicalModel<T extends net.minecraft.world.entity.Entity> extends net.minecraft.client.model.EntityModel<T> {
    public HierarchicalModel() {}
    public net.minecraft.client.model.geom.ModelPart m_142109_() { return null; }
    public void m_6973_(T a0, float a1, float a2, float a3, float a4, float a5) {}
    public java.util.Optional<net.minecraft.client.model.geom.ModelPart> m_233393_(java.lang.String a0) { return java.util.Optional.empty(); }
    public void m_7695_(com.mojang.blaze3d.vertex.PoseStack a0, com.mojang.blaze3d.vertex.VertexConsumer a1, int a2, int a3, float a4, float a5, float a6, float a7) {}
}
