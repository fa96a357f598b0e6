package com.alvidor.mixin;

import com.alvidor.skills.SkillXpHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** After every hurt call on a server player, the pending dodge for that player is consumed. */
@Mixin(LivingEntity.class)
public abstract class LivingEntityHurtMixin {

    /**
     * RETURN hooks every return of hurt, so a call that leaves through an earlier return also
     * consumes the dodge.
     */
    @Inject(method = "hurt", at = @At("RETURN"))
    private void alvidor$onHurtTail(DamageSource source, float amount,
                                        CallbackInfoReturnable<Boolean> cir) {
        // Only server players. Client-side instances and other entities never consume.
        if ((Object) this instanceof ServerPlayer sp) {
            SkillXpHandler.consumeDodge(sp.m_20148_());
        }
    }
}
