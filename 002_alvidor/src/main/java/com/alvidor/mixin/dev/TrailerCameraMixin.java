/*
 * Client-only hook on Camera.setup. While TrailerClock.camActive is set, the hook overrides the
 * camera's result with the position and angles held in TrailerClock's static fields.
 */
package com.alvidor.mixin.dev;

import com.alvidor.dev.TrailerClock;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
@org.spongepowered.asm.mixin.Mixin(value = net.minecraft.client.Camera.class, priority = 2000)
public abstract class TrailerCameraMixin {

    /**
     * These shadow declarations let the injected code call the Camera's own m_90584_ and m_90572_
     * with the signatures shown.
     */
    @org.spongepowered.asm.mixin.Shadow
    protected abstract void m_90584_(double x, double y, double z);

    @org.spongepowered.asm.mixin.Shadow
    protected abstract void m_90572_(float yRot, float xRot);

    @org.spongepowered.asm.mixin.injection.Inject(method = "setup",
            at = @org.spongepowered.asm.mixin.injection.At("TAIL"))
    private void alvidor$directorCamera(
            org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // With camActive false, the camera keeps whatever setup computed.
        if (!TrailerClock.camActive) return;
        // The hook runs at TAIL, so these values overwrite what setup produced this frame.
        this.m_90584_(TrailerClock.camX, TrailerClock.camY, TrailerClock.camZ);
        this.m_90572_(TrailerClock.camYaw, TrailerClock.camPitch);
    }
}
