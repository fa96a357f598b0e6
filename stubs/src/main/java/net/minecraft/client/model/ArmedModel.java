// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model;

public interface ArmedModel {
    void m_6002_(net.minecraft.world.entity.HumanoidArm a0, com.mojang.blaze3d.vertex.PoseStack a1);
}
