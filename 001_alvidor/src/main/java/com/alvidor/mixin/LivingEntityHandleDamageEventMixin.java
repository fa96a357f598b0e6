package com.alvidor.mixin;

import com.alvidor.client.ClientDodgeTracker;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses the vanilla hurt animation on the local player when a dodge is pending,
 * and shows the dodge flash in its place.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityHandleDamageEventMixin {

    /**
     * Condition order matters: consumePending runs only for the local player, so damage events on
     * other entities never use up the pending dodge.
     */
    @Inject(method = "handleDamageEvent", at = @At("HEAD"), cancellable = true)
    private void alvidor$suppressDodgeHurtAnimation(DamageSource source, CallbackInfo ci) {
        // Other entities keep their normal hurt tilt; only the local player is affected.
        if ((Object) this instanceof LocalPlayer && ClientDodgeTracker.consumePending()) {
            // Cancelling at HEAD skips the rest of the vanilla handler for this event.
            ci.cancel();
            // Flash at the moment the cancelled hurt beat would have fired.
            ClientDodgeTracker.triggerFlash();
        }
    }
}
