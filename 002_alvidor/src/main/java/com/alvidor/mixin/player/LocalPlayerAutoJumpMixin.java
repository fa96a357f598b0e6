/*
 * Makes the client player's auto-jump check always report false, so auto-jump never fires.
 */
package com.alvidor.mixin.player;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** No autojump. */
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerAutoJumpMixin {

    @Inject(method = "isAutoJumpEnabled", at = @At("HEAD"), cancellable = true)
    private void alvidor$noAutoJump(CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value on this cancellable HEAD inject skips the vanilla method body.
        cir.setReturnValue(false);
    }
}
