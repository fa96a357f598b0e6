/*
 * Cancels renderArmorPiece at its head for the local player only, leaving armor on every other
 * entity untouched. Two flags drive it: LimbPartVisibility.armsOnly cancels each slot, and
 * PlayerCameraEvents.suppressFirstPersonHelmet cancels just the HEAD slot.
 */
package com.alvidor.mixin;

import com.alvidor.client.event.PlayerCameraEvents;
import com.alvidor.client.limb.LimbPartVisibility;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides the local player's head armor in first person, and all armor pieces in arms-only mode. */
@Mixin(HumanoidArmorLayer.class)
public class HumanoidArmorLayerMixin {

    @Inject(method = "renderArmorPiece", at = @At("HEAD"), cancellable = true)
    private void alvidor$hideFirstPersonHelmet(PoseStack ps, MultiBufferSource buf,
                                                   LivingEntity entity, EquipmentSlot slot,
                                                   int light, HumanoidModel model,
                                                   CallbackInfo ci) {
        // The identity check compares against f_91074_ of m_91087_(), so other players and mobs
        // return here before any flag is read.
        if (entity != Minecraft.m_91087_().f_91074_) return;
        // armsOnly is checked before the slot test so that it cancels every slot, not only HEAD.
        if (LimbPartVisibility.armsOnly) {
            ci.cancel(); return;
        }
        if (slot != EquipmentSlot.HEAD) return;
        if (PlayerCameraEvents.suppressFirstPersonHelmet) {
            ci.cancel();
        }
    }
}
