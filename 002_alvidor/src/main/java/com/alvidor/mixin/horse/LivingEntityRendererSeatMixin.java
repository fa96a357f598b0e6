/*
 * Offsets and scales how a mounted living entity is drawn so it sits in a rider seat. At the tail
 * of the renderer's setupRotations, the entity's render scale is measured and then handed with the
 * body yaw to RiderSeat.transform, which changes the real pose stack. The scale is measured by
 * running the shadowed m_7546_ on a separate PoseStack.
 */
package com.alvidor.mixin.horse;

import com.alvidor.client.horse.RiderSeat;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.mount.Mounts;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererSeatMixin<T extends LivingEntity, M extends EntityModel<T>> {

    @Shadow
    protected abstract void m_7546_(T entity, PoseStack poseStack, float partialTick);

    @Inject(method = "setupRotations", at = @At("TAIL"))
    private void alvidor$rideHorseBack(T entity, PoseStack poseStack, float ageInTicks,
                                           float bodyYaw, float partialTick, CallbackInfo ci) {
        // Entities that are not mounted keep the vanilla pose untouched.
        if (!Mounts.mounted(entity)) return;
        // A fresh stack isolates whatever m_7546_ applies, so its scale can be read without
        // disturbing the stack being rendered.
        PoseStack probe = new PoseStack();
        m_7546_(entity, probe, partialTick);
        // Only the y component of the matrix scale is used. For example, a probe scale of 0.9 and
        // a KenshiMobBase height scale of 1.2 give RiderSeat a scale of 1.08.
        float scale = probe.m_85850_().m_252922_().getScale(new Vector3f()).y;
        if (entity instanceof KenshiMobBase mob) scale *= mob.getModelHeightScale();
        RiderSeat.transform(entity, poseStack, bodyYaw, partialTick, scale);
    }
}
