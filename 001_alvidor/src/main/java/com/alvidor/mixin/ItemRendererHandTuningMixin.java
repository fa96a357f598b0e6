package com.alvidor.mixin;

import com.alvidor.client.layer.CurrentRenderEntity;
import com.alvidor.client.layer.WeaponHandTuning;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies {@link WeaponHandTuning}'s per-item adjustment to the pose stack at the start of
 * {@link ItemRenderer#m_115143_}, before the item model is drawn.
 *
 * <p>Visual only: it changes the held-item pose for display, never the entity's attack reach
 * or hitbox.
 */
@Mixin(ItemRenderer.class)
public class ItemRendererHandTuningMixin {

    /**
     * Runs at HEAD, before the renderer draws the model, so the tuning is applied first on the
     * pose stack.
     */
    @Inject(method = "m_115143_", at = @At("HEAD"))
    private void alvidor$handTuning(
            ItemStack stack, ItemDisplayContext displayContext, boolean leftHand,
            PoseStack poseStack, MultiBufferSource buffers, int light, int overlay,
            BakedModel model, CallbackInfo ci) {

        // Resolve the wielder from the display context; null for any other context
        // (e.g. GUI or ground rendering).
        LivingEntity entity = switch (displayContext) {
            // Both first-person hands resolve to the client's local player from the Minecraft
            // instance.
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND ->
                    Minecraft.m_91087_().f_91074_;
            // The render arguments carry no wielder, so third-person takes it from
            // CurrentRenderEntity.
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND ->
                    CurrentRenderEntity.get();
            default -> null;
        };
        // Called for every context, including those with a null entity, so apply has to accept a
        // missing wielder.
        WeaponHandTuning.apply(stack, displayContext, poseStack, entity);
    }
}
