package com.alvidor.mixin.combat;

import com.alvidor.client.ClientDodgeTracker;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Клиент: если для локального игрока ожидается додж, анимация урона гасится
 * и вместо неё запускается вспышка доджа.
 *
 * <p>Парный с {@link EntityMarkHurtMixin}.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityHandleDamageEventMixin {

    @Inject(method = "handleDamageEvent", at = @At("HEAD"), cancellable = true)
    private void alvidor$suppressDodgeHurtAnimation(DamageSource source, CallbackInfo ci) {
        // Because of the short-circuit, consumePending is called only for the local player, so
        // other entities never use up a pending dodge.
        if ((Object) this instanceof LocalPlayer
                && ClientDodgeTracker.consumePending()) {
            ci.cancel();
            // The flash replaces the cancelled hurt animation, once per consumed dodge.
            ClientDodgeTracker.triggerFlash();
        }
    }
}
