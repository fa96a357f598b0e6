/*
 * Cancels ServerPlayer.indicateDamage at its head while SkillXpHandler reports a pending dodge for
 * the player's m_20148_ key. This is the same key that EntityMarkHurtMixin checks and that
 * LivingEntityHurtMixin clears at the return of hurt.
 */
package com.alvidor.mixin.combat;

import com.alvidor.skills.SkillXpHandler;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Додж: пока у игрока висит pending-додж, {@code ServerPlayer.indicateDamage} отменяется.
 * Парный с {@link com.alvidor.mixin.combat.EntityMarkHurtMixin}.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerDodgeMixin {

    @Inject(method = "indicateDamage", at = @At("HEAD"), cancellable = true)
    private void alvidor$skipIndicateDamageOnDodge(double x, double z, CallbackInfo ci) {
        if (SkillXpHandler.hasDodgePending(((ServerPlayer) (Object) this).m_20148_())) {
            ci.cancel();
        }
    }
}
