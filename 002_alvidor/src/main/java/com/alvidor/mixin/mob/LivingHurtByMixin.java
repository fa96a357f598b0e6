/*
 * Stops a hidden attacker from being recorded as the one who hurt this entity. On the server, when
 * HiddenShot.hidden holds, the victim is alerted through HiddenShot.alert and setLastHurtByMob is
 * cancelled.
 */
package com.alvidor.mixin.mob;

import com.alvidor.combat.stealth.HiddenShot;
import com.alvidor.entity.KenshiMobBase;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingHurtByMixin {

    @Inject(method = "setLastHurtByMob", at = @At("HEAD"), cancellable = true)
    private void alvidor$hiddenShooter(LivingEntity attacker, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Client levels and null attackers go straight to vanilla.
        if (self.m_9236_().m_5776_() || attacker == null) return;
        if (HiddenShot.hidden(self, attacker)) {
            // The cast requires that hidden returns true only for KenshiMobBase victims; any other
            // victim would throw ClassCastException here.
            HiddenShot.alert((KenshiMobBase) self, attacker);
            ci.cancel();
        }
    }
}
