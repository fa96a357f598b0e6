/*
 * Cancels Entity.markHurt at its head whenever the entity is a server player for whom
 * SkillXpHandler reports a dodge pending, looked up by m_20148_(). Other entities, and players
 * with no pending dodge, run the original method.
 */
package com.alvidor.mixin;

import com.alvidor.skills.SkillXpHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses markHurt() for a server player who has a dodge pending.
 */
@Mixin(Entity.class)
public abstract class EntityMarkHurtMixin {

    @Inject(method = "markHurt", at = @At("HEAD"), cancellable = true)
    private void alvidor$skipMarkHurtOnDodge(CallbackInfo ci) {
        if ((Object) this instanceof ServerPlayer sp) {
            if (SkillXpHandler.hasDodgePending(sp.m_20148_())) {
                ci.cancel();
            }
        }
    }
}
