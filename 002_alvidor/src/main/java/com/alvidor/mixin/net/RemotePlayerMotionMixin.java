/*
 * Steps the remote-motion buffer at the start of RemotePlayer.aiStep by calling alvidor$stepMotion
 * through RemoteMotion.Holder.
 */
package com.alvidor.mixin.net;

import com.alvidor.network.track.RemoteMotion;

import net.minecraft.client.player.RemotePlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RemotePlayer.class)
public abstract class RemotePlayerMotionMixin {

    @Inject(method = "aiStep", at = @At("HEAD"))
    private void alvidor$step(CallbackInfo ci) {
        // This class does not itself implement Holder. RemoteMotionMixin adds it to LivingEntity,
        // and the test passes only when that mixin has been applied.
        if (this instanceof RemoteMotion.Holder holder) holder.alvidor$stepMotion();
    }
}
