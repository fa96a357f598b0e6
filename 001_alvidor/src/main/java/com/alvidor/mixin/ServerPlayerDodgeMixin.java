/*
 * Cancels ServerPlayer.indicateDamage at its head, so none of its body runs, whenever
 * SkillXpHandler reports a dodge pending for this player.
 */
package com.alvidor.mixin;

import com.alvidor.skills.SkillXpHandler;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses {@code indicateDamage} while a dodge is pending for the player
 * ({@code SkillXpHandler.hasDodgePending}).
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerDodgeMixin {

    @Inject(method = "indicateDamage", at = @At("HEAD"), cancellable = true)
    private void alvidor$skipIndicateDamageOnDodge(double x, double z, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not itself a ServerPlayer
        // at compile time; the pending lookup is keyed by what m_20148_ returns.
        if (SkillXpHandler.hasDodgePending(((ServerPlayer) (Object) this).m_20148_())) {
            ci.cancel();
        }
    }
}
