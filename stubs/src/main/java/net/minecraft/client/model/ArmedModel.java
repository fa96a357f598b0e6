// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model;

public class ArmedModel<T> extends net.minecraft.client.model.EntityModel<T> {
    public net.minecraft.client.model.geom.ModelPart f_102808_;
    public net.minecraft.client.model.geom.ModelPart f_102810_;
    public ArmedModel() {}
    public void m_6002_(net.minecraft.world.entity.HumanoidArm a0, com.mojang.blaze3d.vertex.PoseStack a1) {}
    public void m_102872_(net.minecraft.client.model.HumanoidModel a0) {}
    public void m_102624_(net.minecraft.client.model.ElytraModel a0) {}
}
