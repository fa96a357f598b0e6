/*
 * Lays players flat during rendering. After vanilla setupRotations has oriented a living entity's
 * pose stack, a player who is down, crawling, playing dead or carried as a body gets an extra
 * shift and tilt, so the upright model lies face down. State comes from ClientKoPoseTracker by
 * UUID and from KenshiAnimEngine; other entities are untouched.
 */
package com.alvidor.mixin;

import com.alvidor.client.ClientKoPoseTracker;
import com.alvidor.client.anim.KenshiAnimEngine;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class PlayerKoPoseRendererMixin<T extends LivingEntity, M extends EntityModel<T>> {

    /** Сдвиг лежачей модели перед поворотом, примерно половина длины тела. */
    private static final float PRONE_BODY_HALF = 0.85F;

    /**
     * TAIL runs after vanilla's own rotations, so the tilt is stacked on top of them rather than
     * replacing them.
     */
    @Inject(method = "setupRotations", at = @At("TAIL"))
    private void alvidor$proneRotation(T entity, PoseStack poseStack, float ageInTicks,
                                           float rotationYaw, float partialTick,
                                           CallbackInfo ci) {
        if (entity instanceof Player player) {
            // лежачие состояния и несомое тело: модель кладётся лицом вниз
            if (ClientKoPoseTracker.isDown(player.m_20148_())
                    || ClientKoPoseTracker.isCrawl(player.m_20148_())
                    || ClientKoPoseTracker.isPlayingDead(player.m_20148_())
                    || KenshiAnimEngine.isCarriedBody(player)) {
                // The translate is pushed before the rotate, so it moves the model by
                // PRONE_BODY_HALF along z of the frame vanilla left, not the tipped one.
                poseStack.m_85837_(0.0, 0.0, PRONE_BODY_HALF);
                poseStack.m_252781_(Axis.f_252529_.m_252977_(
                        -90.0F));
            }
        }
    }
}
