package com.alvidor.mixin.render;

import com.alvidor.client.limb.LimbPartVisibility;
import com.alvidor.item.armor.KenshiArmorItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips armour pieces in the {@link HumanoidArmorLayer}:
 *
 * <ol>
 *   <li>the head piece when {@link LimbPartVisibility} hides the entity's own head in first
 *       person;</li>
 *   <li>any {@link KenshiArmorItem}, which this layer does not draw.</li>
 * </ol>
 */
@Mixin(HumanoidArmorLayer.class)
public class HumanoidArmorLayerMixin {

    /**
     * Runs once per slot before the piece is drawn. Cancelling skips only that piece; the other
     * slots still render.
     */
    @Inject(method = "renderArmorPiece", at = @At("HEAD"), cancellable = true)
    private void alvidor$hideFirstPersonHelmet(PoseStack ps, MultiBufferSource buf,
                                                   LivingEntity entity, EquipmentSlot slot,
                                                   int light, HumanoidModel model, CallbackInfo ci) {
        // The head check comes first, so the first-person hide covers any helmet, Kenshi armour or
        // not.
        if (slot == EquipmentSlot.HEAD && LimbPartVisibility.hidesOwnHeadInFirstPerson(entity)) {
            ci.cancel();
            return;
        }
        // KenshiArmorItem pieces are never drawn by this layer, in any view.
        if (entity.m_6844_(slot).m_41720_() instanceof KenshiArmorItem) {
            ci.cancel();
        }
    }
}
