package com.alvidor.mixin.player;

import com.alvidor.client.ClientKoPoseTracker;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A limping local player can't start sprinting.
 *
 * <p>We cancel {@code hasEnoughImpulseToStartSprinting} when
 * {@link ClientKoPoseTracker} reports the local player as limp.</p>
 */
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerLimpMixin {

    @Inject(method = "hasEnoughImpulseToStartSprinting",
            at = @At("HEAD"), cancellable = true)
    private void alvidor$noSprintWhenLimp(CallbackInfoReturnable<Boolean> cir) {
        // Keyed by the player's m_20148_ value, so ClientKoPoseTracker must be filled with the
        // same key. When not limp, vanilla's answer stands.
        if (ClientKoPoseTracker.isLimp(((LocalPlayer) (Object) this).m_20148_())) {
            cir.setReturnValue(false);
        }
    }
}
