/*
 * Forces canStandOnFluid to true for a Player when WaterRun.wants approves, given that player's
 * WaterRun.athletics value; in every other case the vanilla method runs unchanged.
 */
package com.alvidor.mixin.player;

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
 * Lets a player stand on water. Decides nothing itself — {@link WaterRun#wants} is the
 * whole policy: the mixin only asks.
 */
@Mixin(LivingEntity.class)
public abstract class PlayerWaterMixin {

    @Inject(method = "canStandOnFluid", at = @At("HEAD"), cancellable = true)
    private void alvidor$runOnWater(FluidState state, CallbackInfoReturnable<Boolean> cir) {
        // Returning without setting a value lets vanilla decide for any fluid outside the f_13131_
        // tag.
        if (!state.m_205070_(FluidTags.f_13131_)) return;
        // Non-player living entities fail the instanceof and keep vanilla behaviour.
        if ((Object) this instanceof Player p && WaterRun.wants(p, WaterRun.athletics(p))) {
            cir.setReturnValue(true);
        }
    }
}
