package com.alvidor.mixin.player;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Halve food exhaustion while sprinting.
 *
 * <p>The amount passed to {@code causeFoodExhaustion} is halved when
 * the player is sprinting; the call itself still runs.</p>
 */
@Mixin(Player.class)
public abstract class PlayerSprintExhaustionMixin {

    /**
     * Rewrites the argument at HEAD, so every later use inside causeFoodExhaustion sees the halved
     * value. Example: 0.1 becomes 0.05.
     */
    @ModifyVariable(
            method = "causeFoodExhaustion",
            at = @At("HEAD"),
            argsOnly = true)
    private float alvidor$halveSprintExhaustion(float amount) {
        Player self = (Player) (Object) this;
        // Halve rather than zero: exhaustion still accrues.
        return self.m_20142_() ? amount * 0.5f : amount;
    }
}
