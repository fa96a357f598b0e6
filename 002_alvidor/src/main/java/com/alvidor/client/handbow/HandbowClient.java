package com.alvidor.client.handbow;

import com.alvidor.item.KenshiItems;
import com.alvidor.item.crossbow.KenshiCrossbowItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.RegistryObject;

/**
 * Client wiring for the hand crossbows: the charged item property and the
 * item's client extensions (renderer, arm pose, first-person hand transform).
 */
public final class HandbowClient {

    private HandbowClient() {}

    /** Registers the vanilla {@code charged} item property on every crossbow:
     *  1 when loaded, 0 otherwise. */
    public static void registerProperties() {
        // With no namespace the id falls in the minecraft namespace, the same key vanilla crossbow
        // models read.
        ResourceLocation id = new ResourceLocation("charged");
        // Every entry in CROSSBOWS gets the property, so a new bow needs only its registry entry.
        for (RegistryObject<KenshiCrossbowItem> item : KenshiItems.CROSSBOWS.values()) {
            ItemProperties.register(item.get(), id,
                    (stack, level, e, seed) -> CrossbowItem.m_40932_(stack) ? 1f : 0f);
        }
    }

    /** Registered on the crossbow item: custom renderer, arm pose and
     *  first-person hand transform. */
    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            return HandbowRenderer.get();
        }

        @Override
        public HumanoidModel.ArmPose getArmPose(LivingEntity e, InteractionHand hand,
                                                ItemStack stack) {
            /* Vanilla crossbow poses while the bow is in use in this hand, and
             * the hold pose for a loaded bow when not swinging. */
            if (e.m_6117_() && e.m_7655_() == hand) {
                // In use and loaded means aiming, so the bow is held. In use and unloaded means
                // charging.
                return CrossbowItem.m_40932_(stack)
                        ? HumanoidModel.ArmPose.CROSSBOW_HOLD
                        : HumanoidModel.ArmPose.CROSSBOW_CHARGE;
            }
            if (!e.f_20911_ && CrossbowItem.m_40932_(stack)) {
                return HumanoidModel.ArmPose.CROSSBOW_HOLD;
            }
            // null leaves the arm to its normal pose.
            return null;
        }

        @Override
        public boolean applyForgeHandTransform(PoseStack ps, LocalPlayer player,
                                               HumanoidArm arm, ItemStack stack,
                                               float partialTick, float equipProcess,
                                               float swingProcess) {
            HandbowAnim.firstPerson(ps, player, arm, stack, partialTick,
                    equipProcess, swingProcess);
            return true;           // replaces the vanilla hand transform
        }
    };
}
