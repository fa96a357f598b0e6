/*
 * Replaces Entity.getPickRadius with 0.35 for any entity that DownedPose.looksDowned reports as
 * downed, returning before the original runs; every other entity keeps its vanilla radius.
 */
package com.alvidor.mixin;

import com.alvidor.combat.player.DownedPose;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityPickRadiusMixin {

    @Inject(method = "getPickRadius", at = @At("HEAD"), cancellable = true)
    private void alvidor$widerWhenDowned(CallbackInfoReturnable<Float> cir) {
        Entity self = (Entity) (Object) this;
        if (DownedPose.looksDowned(self)) {
            cir.setReturnValue(0.35F);
        }
    }
}
