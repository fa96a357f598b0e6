package com.alvidor.mixin;

import com.alvidor.skills.WaterRun;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Water-walking on top of {@link WaterRun} and the Athletics skill. Returning
 * {@code true} from {@code canStandOnFluid} lets the entity stand on the water.
 *
 * <p>Only players are affected; other entities keep vanilla behaviour.
 */
@Mixin(LivingEntity.class)
public abstract class PlayerWaterMixin {

    @Inject(method = "canStandOnFluid", at = @At("HEAD"), cancellable = true)
    private void alvidor$runOnWater(FluidState state,
                                        CallbackInfoReturnable<Boolean> cir) {
        // Any fluid outside the f_13131_ tag returns here, so vanilla decides for it.
        if (!state.m_205070_(FluidTags.f_13131_)) return;
        // The mixin class is not a LivingEntity at compile time, so the cast goes through Object.
        if ((Object) this instanceof Player self) {
            if (WaterRun.wants(self, WaterRun.athletics(self))) {
                // Only a true result is forced. When WaterRun refuses, the original method still
                // runs.
                cir.setReturnValue(true);
            }
        }
    }
}
