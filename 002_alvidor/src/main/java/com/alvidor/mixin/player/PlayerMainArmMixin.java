package com.alvidor.mixin.player;

import com.alvidor.combat.limb.WeaponArm;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * RETURN-mixin on {@code getMainArm} — flip the result to the opposite
 * arm when {@link WeaponArm#swapped} says the player's weapon arm is
 * swapped.
 */
@Mixin(Player.class)
public abstract class PlayerMainArmMixin {

    @Inject(method = "getMainArm", at = @At("RETURN"), cancellable = true)
    private void alvidor$weaponArm(CallbackInfoReturnable<HumanoidArm> cir) {
        // Any runtime exception from WeaponArm leaves the value untouched instead of failing
        // getMainArm.
        try {
            // At RETURN, so the flip applies to the player's configured arm: a left-handed player
            // with a swapped weapon arm gets RIGHT.
            if (WeaponArm.swapped((Player) (Object) this)) {
                // opposite() keeps us agnostic to which side vanilla
                // hands us back; either LEFT or RIGHT flips correctly.
                cir.setReturnValue(cir.getReturnValue().m_20828_());
            }
        } catch (RuntimeException ignored) {
            // Keep vanilla's arm if the lookup fails.
        }
    }
}
