package com.alvidor.mixin.combat;

import com.alvidor.skills.SkillXpHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Resolves a pending dodge of a server player once hurt() has finished (every RETURN).
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityHurtMixin {

    /**
     * At RETURN the flag stays set through the whole hurt call, where the markHurt and
     * indicateDamage hooks read it. RETURN hooks every return of hurt, so a call that leaves
     * through an earlier return also consumes the dodge.
     */
    @Inject(method = "hurt", at = @At("RETURN"))
    private void alvidor$onHurtTail(DamageSource source, float amount,
            CallbackInfoReturnable<Boolean> cir) {
        if ((Object) this instanceof ServerPlayer sp) {
            SkillXpHandler.consumeDodge(sp.m_20148_());
        }
    }
}
