package com.alvidor.mixin.player;

import com.alvidor.combat.player.DownedPose;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Make a downed character a little easier to target by widening the
 * pick radius of any entity that looks downed.
 */
@Mixin(Entity.class)
public abstract class EntityPickRadiusMixin {

    @Inject(method = "getPickRadius", at = @At("HEAD"), cancellable = true)
    private void alvidor$widerWhenDowned(CallbackInfoReturnable<Float> cir) {
        Entity self = (Entity) (Object) this;
        // Replaces the result outright rather than adding to it, so an entity that looks downed
        // gets exactly 0.35.
        if (DownedPose.looksDowned(self) && !self.m_20159_()) cir.setReturnValue(0.35f);
    }
}
