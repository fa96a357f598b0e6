/*
 * Brackets each level render with render-scale and HDR setup: the head hook starts RenderScale and
 * then prepares HdrFrame, and the return hook ends RenderScale. Both hooks share one static flag,
 * so the first Throwable on either side stops the head hook for the rest of the session.
 */
package com.alvidor.mixin.gfx;

import com.alvidor.AlviDor;
import com.alvidor.client.gfx.HdrFrame;
import com.alvidor.client.gfx.RenderScale;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Обрамляет {@code renderLevel}: в начале включает масштаб рендера и готовит
 * HDR-кадр, в конце масштаб рендера закрывается. При сбое оба выключаются
 * до перезапуска клиента.
 */
@OnlyIn(Dist.CLIENT)
@Mixin(GameRenderer.class)
public abstract class GameRendererLevelMixin {

    /**
     * Static, so one failure disables the head hook for every GameRenderer instance at once.
     */
    @Unique
    private static boolean alvidor$gfxDead = false;

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void alvidor$levelBegin(float partialTick, long finishNanos, PoseStack poseStack, CallbackInfo ci) {
        if (alvidor$gfxDead) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        try {
            RenderScale.begin(mc);
            HdrFrame.prepare(mc);
        } catch (Throwable t) {
            alvidor$gfxDead = true;
            // Runs whichever call threw, so render scale is disposed even when begin succeeded and
            // only prepare failed.
            RenderScale.dispose();
            AlviDor.LOGGER.error("[gfx] масштаб рендера/HDR-кадр не поднялись — выключены до перезапуска клиента", t);
        }
    }

    /**
     * Because this hook does not check the flag, RenderScale.end still runs every frame after a
     * failure and its dispose.
     */
    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void alvidor$levelEnd(float partialTick, long finishNanos, PoseStack poseStack, CallbackInfo ci) {
        // безусловно, без проверки alvidor$gfxDead
        try {
            RenderScale.end();
        } catch (Throwable t) {
            alvidor$gfxDead = true;
            RenderScale.dispose();
            AlviDor.LOGGER.error("[gfx] уменьшение кадра не сработало — масштаб рендера выключен до перезапуска клиента", t);
        }
    }
}
