package com.alvidor.mixin.gfx;

import com.alvidor.AlviDor;
import com.alvidor.client.sdk.SdkFrame;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * ImGui-оверлей SDK — рисуется в конце кадра GameRenderer. Любая ошибка
 * оверлея проглатывается и выключает его до перезапуска клиента, чтобы
 * не ронять весь рендер.
 */
@OnlyIn(Dist.CLIENT)
@Mixin(GameRenderer.class)
public abstract class GameRendererImGuiMixin {

    /** true — оверлей сломался: больше не пытаемся, разовая запись уже упала в лог. */
    @Unique
    private static boolean alvidor$sdkOverlayDead = false;

    /**
     * TAIL, so the overlay draws on top of the finished frame.
     */
    @Inject(method = "render(FJZ)V", at = @At("TAIL"))
    private void alvidor$renderSdkOverlay(float partialTick, long nanoTime, boolean renderLevel, CallbackInfo ci) {
        // Nothing in this class clears the flag, so after one failure the overlay stays off and
        // the error is logged only once.
        if (alvidor$sdkOverlayDead) {
            return;
        }
        try {
            SdkFrame.onFrameEnd();
        } catch (Throwable t) {
            alvidor$sdkOverlayDead = true;
            AlviDor.LOGGER.error("[SDK] Оверлей ImGui не поднялся — выключен до перезапуска клиента", t);
        }
    }
}
