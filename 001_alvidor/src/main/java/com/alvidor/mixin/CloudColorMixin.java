/*
 * Multiplies the color returned by ClientLevel.getCloudColor by fixed per-channel factors after
 * the original computation, so the tint follows whatever vanilla value was produced.
 */
package com.alvidor.mixin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tints the cloud layer warm-tan.
 */
@Mixin(ClientLevel.class)
public class CloudColorMixin {

    /** Warm desert-cloud tint: slightly tan. */
    private static final double KEN_R = 1.00;
    private static final double KEN_G = 0.90;
    private static final double KEN_B = 0.78;

    @Inject(method = "getCloudColor", at = @At("RETURN"), cancellable = true)
    private void alvidor$tintClouds(float partialTick, CallbackInfoReturnable<Vec3> cir) {
        Vec3 c = cir.getReturnValue();
        // Each component is scaled by its factor, so a vanilla result of (1.0, 1.0, 1.0) becomes
        // (1.0, 0.9, 0.78) and the first channel passes through unchanged.
        cir.setReturnValue(new Vec3(c.f_82479_ * KEN_R, c.f_82480_ * KEN_G, c.f_82481_ * KEN_B));
    }
}
