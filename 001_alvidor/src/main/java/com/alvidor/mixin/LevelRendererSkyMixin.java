package com.alvidor.mixin;

import com.alvidor.client.sky.KenshiSky;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fires {@link KenshiSky#renderInSkyPass} at the end of vanilla's sky pass
 * ({@code renderSky m_202423_}). The injection is optional ({@code require = 0}), so a
 * missing target does not fail the mixin.
 */
@Mixin(LevelRenderer.class)
public class LevelRendererSkyMixin {

    /**
     * TAIL runs after vanilla has drawn its sky. With require = 0, a missing target leaves the
     * custom sky undrawn instead of failing the load.
     */
    @Inject(method = "m_202423_", at = @At("TAIL"), require = 0)
    private void alvidor$renderKenshiSky(PoseStack poseStack, Matrix4f projectionMatrix,
                                          float partialTick, Camera camera, boolean isFoggy,
                                          Runnable skyFogSetup, CallbackInfo info) {
        // None of the sky-pass arguments are passed on.
        KenshiSky.renderInSkyPass();
    }
}
