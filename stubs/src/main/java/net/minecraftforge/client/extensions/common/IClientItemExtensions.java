// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.extensions.common;

public class IClientItemExtensions {
    public IClientItemExtensions() {}
    public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() { return null; }
    public boolean applyForgeHandTransform(com.mojang.blaze3d.vertex.PoseStack a0, net.minecraft.client.player.LocalPlayer a1, net.minecraft.world.entity.HumanoidArm a2, net.minecraft.world.item.ItemStack a3, float a4, float a5, float a6) { return false; }
    public net.minecraft.client.model.HumanoidModel.ArmPose getArmPose(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.InteractionHand a1, net.minecraft.world.item.ItemStack a2) { return null; }
}
