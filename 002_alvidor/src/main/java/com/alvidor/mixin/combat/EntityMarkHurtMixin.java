/*
 * Cancels Entity.markHurt at its head for a server player whose m_20148_ key has a dodge pending
 * in SkillXpHandler. All other entities, and players with no pending dodge, run the method
 * unchanged.
 */
package com.alvidor.mixin.combat;

import com.alvidor.skills.SkillXpHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Додж: пока у {@link ServerPlayer} висит pending-додж, {@code markHurt} отменяется.
 * Визуальная сторона — {@link com.alvidor.mixin.combat.LivingEntityHandleDamageEventMixin}.
 */
@Mixin(Entity.class)
public abstract class EntityMarkHurtMixin {

    @Inject(method = "markHurt", at = @At("HEAD"), cancellable = true)
    private void alvidor$skipMarkHurtOnDodge(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not itself a ServerPlayer
        // subtype, and at runtime this is the entity being hurt.
        if ((Object) this instanceof ServerPlayer sp
                && SkillXpHandler.hasDodgePending(sp.m_20148_())) {
            ci.cancel();
        }
    }
}
