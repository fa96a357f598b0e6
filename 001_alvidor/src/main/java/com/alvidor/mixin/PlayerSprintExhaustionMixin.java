/*
 * Halves food exhaustion for a sprinting player by rewriting the amount argument before
 * causeFoodExhaustion uses it.
 */
package com.alvidor.mixin;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Во время спринта истощение голода уменьшается вдвое.
 */
@Mixin(Player.class)
public abstract class PlayerSprintExhaustionMixin {

    @ModifyVariable(method = "causeFoodExhaustion", at = @At("HEAD"), argsOnly = true)
    private float alvidor$halveSprintExhaustion(float amount) {
        Player self = (Player) (Object) this;
        // Only the flag is checked, so any amount is halved while it holds, e.g. 0.1 becomes 0.05.
        return self.m_20142_() ? amount * 0.5F : amount;
    }
}
